package com.sylario.ndk.ojcf.core.launchers.arguments;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is in charge of preparing the arguments corresponding to every JC
 * toolkit tool.
 * 
 */
public class ArgumentsPreparer {
  
  /**
   * This method is used to format the APDU Tool arguments.
   * 
   * @param scriptFiles
   *          String. The script files location.
   * @param outputFileName
   *          String. The output file name.
   * @param options
   *          String[]. The list of configuration options for apdu tool.
   * 
   * @return Returns a string with all arguments to pass to apdu tool.
   */
  public static String prepareAPDUToolArguments(String scriptFiles,
                                                String outputFileName,
                                                String[] options) {
    // Paths are wrapped in double quotes so a path containing spaces stays one argument; options
    // are appended as given, unquoted, each followed by one space.
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        // Each entry is copied verbatim, so a value-carrying option such as "-p 9025" must already
        // hold its value; a null entry becomes the text "null".
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the output option (if needed)
    if (outputFileName != null && !outputFileName.equals("")) {
      File outputFile = new File(outputFileName);
      if (outputFile.exists()) {
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");
      }
      else {
        // The -o flag is added in both branches; whether the file exists only decides if the
        // parent directories are created first, so the tool can write into them.
        outputFile.getAbsoluteFile().getParentFile().mkdirs();
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");        
      }
    }
    
    // Set the source file(s)
    arguments.append("\"" + scriptFiles + "\"" + " ");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the CAPDUMP tool arguments.
   * 
   * @param capFiles
   *          String. The CAP files location.
   * 
   * @return Returns a string with all arguments to pass to CapDump.
   */
  public static String prepareCapdumpArguments(String capFiles) {
    // No options are accepted; the result is only the quoted CAP location with a trailing space.
    StringBuffer arguments = new StringBuffer();

    // Set the source file(s)
    arguments.append("\"" + capFiles + "\"" + " ");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the Capgen tool arguments.
   * 
   * @param inputJCAFileLocation
   *          String. The input JCA file location.
   * @param outputCAPFileLocation
   *          String. The output CAP file location.
   * @param options
   *          String[]. The list of configuration options for Capgen.
   * 
   * @return Returns a string with all arguments to pass to Capgen.
   */
  public static String prepareCapgenArguments(String inputJCAFileLocation,
                                              String outputCAPFileLocation,
                                              String[] options) {
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        // A user "-o " option is dropped because the output location is always set below from
        // outputCAPFileLocation. Matching needs "-o" followed by a space, so a bare "-o" entry is
        // kept.
        if (options[i].startsWith("-o ")) {
          arguments.append("");
        }
        else {
          arguments.append(options[i] + " ");
        }
      }
    }
    
    // Set the output option
    arguments.append("-o " + "\"" + outputCAPFileLocation + "\"" + " ");
    
    // Set the source file
    arguments.append("\"" + inputJCAFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the converter tool arguments.
   * 
   * @param root
   *          The absolute path of the root directory of the package hierarchy
   * @param outputRoot
   *          The absolute path of the root directory where the generated files
   *          must be created
   * @param exportPath
   *          The path where export files are searched first (optional).
   * @param appletAIDs
   *          The map containing the applet class names as the key, and the
   *          corresponding AIDs as the value.
   * @param options
   *          The list of configuration options for converter.
   * @return
   */
  public static String prepareConverterArguments(String root,
                                                 String outputRoot,
                                                 String[] exportPath,
                                                 String packageName,
                                                 String packageAID,
                                                 Map<String, String> appletAIDs,
                                                 String majorVersion,
                                                 String minorVersion,
                                                 String[] options) {
    
    // Order of the result: fixed flags first, then the filtered user options, then the three
    // positional package values last, with no trailing space after the version.
    StringBuffer arguments = new StringBuffer();
    
    // Set the classdir arguments
    arguments.append("-classdir" + " " + "\"" + root + "\"" + " ");
    
    // Set the output directory arguments
    arguments.append("-d" + " " + "\"" + outputRoot + "\"" + " ");
    
    // Set the exportpath arguments
    if (exportPath != null && exportPath.length != 0) {
      StringBuffer exportPathStrBuf = new StringBuffer("");
      for (int i = 0; i < exportPath.length; i++) {
        // Every entry is followed by ":", so {"/x", "/y"} yields -exportpath "/x:/y:" with a
        // trailing separator.
        exportPathStrBuf.append(exportPath[i] + ":");
      }
      arguments.append("-exportpath" + " " + "\"" + exportPathStrBuf.toString()
          + "\"" + " ");
    }
    
    // Set the applet arguments (if any)
    if (appletAIDs != null) {
      // One "-applet <AID> <class>" group per map entry, AID first, neither value quoted; the
      // order follows the map's own key iteration.
      Iterator<String> iter = appletAIDs.keySet().iterator();
      while (iter.hasNext()) {
        String appletClassName = iter.next();
        String appletAID = appletAIDs.get(appletClassName);
        
        arguments.append("-applet" + " " + appletAID + " " + appletClassName
            + " ");
      }
    }
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        // Options that would repeat flags already set above (-classdir, -d, -exportpath, -applet)
        // are dropped. Each must be followed by a space to match, so a bare "-d" passes through.
        if (options[i].startsWith("-classdir ")) {
          arguments.append("");
        }
        else if (options[i].startsWith("-d ")) {
          arguments.append("");
        }
        else if (options[i].startsWith("-exportpath ")) {
          arguments.append("");
        }
        else if (options[i].startsWith("-applet ")) {
          arguments.append("");
        }
        else {
          arguments.append(options[i] + " ");
        }
      }
    }
    
    // Set the package information arguments
    arguments.append(packageName + " ");
    arguments.append(packageAID + " ");
    // Major and minor are joined with a dot, e.g. "1" and "0" give "1.0".
    arguments.append(majorVersion + "." + minorVersion);
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the CREF tool arguments.
   * 
   * @param outputFileLocation
   *          String The output file location.
   * @param options
   *          String[] The list of configuration options for CREF.
   * @return
   */
  public static String prepareCREFArguments(String outputFileLocation,
                                            String[] options) {
    StringBuffer arguments = new StringBuffer("");
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        // User -i and -o options are dropped because both are derived from outputFileLocation
        // below.
        if (options[i].startsWith("-i ")) {
          arguments.append("");
        }
        else if (options[i].startsWith("-o ")) {
          arguments.append("");
        }
        else {
          arguments.append(options[i] + " ");
        }
      }
    }
    
    // Set the input option
    if (outputFileLocation != null && !outputFileLocation.equals("")) {
      // The image name always ends in ".vjc": "card" becomes "card.vjc", while "card.vjc" is left
      // unchanged. The suffix check is case-sensitive.
      if (!outputFileLocation.endsWith(".vjc")) {
        outputFileLocation += ".vjc";
      }

      File vjcFile = new File(outputFileLocation);
      // An existing image is given as both input (-i) and output (-o) on the same path. A missing
      // one gets only -o, after its parent directories are created.
      if (vjcFile.exists()) {
        // Set the input option
        arguments.append("-i" + " " + "\"" + outputFileLocation + "\"" + " ");
        
        // Set the output option
        arguments.append("-o" + " " + "\"" + outputFileLocation + "\"" + " ");
      }
      else {
        vjcFile.getAbsoluteFile().getParentFile().mkdirs();

        // Set the output option
        arguments.append("-o" + " " + "\"" + outputFileLocation + "\"" + " ");        
      }
    }
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the JCWDE tool arguments.
   * 
   * @param configFileLocation
   * @param options
   * @return
   */
  public static String prepareJCWDEArguments(String configFileLocation,
                                             String[] options) {
    // Options come first; the quoted config file is the last argument, with no trailing space.
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the source file
    arguments.append("\"" + configFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the VerifyCAP tool arguments.
   * 
   * @param exportFiles
   * @param capFileLocation
   * @param options
   * @return
   */
  public static String prepareVerifycapArguments(String[] exportFiles,
                                                 String capFileLocation,
                                                 String[] options) {
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the exp file(s)
    for (int i = 0; i < exportFiles.length; i++) {
      // exportFiles must not be null. Only entries ending in ".exp" (case-sensitive) are passed,
      // and all others are skipped without notice.
      if (!exportFiles[i].endsWith(".exp")) {
        arguments.append("");
      }
      else {
        arguments.append("\"" + exportFiles[i] + "\" ");
      }
    }
    
    // Set the source file
    arguments.append("\"" + capFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the VerifyEXP tool arguments.
   * 
   * @param expFileLocation
   * @param options
   * @return
   */
  public static String prepareVerifyexpArguments(String expFileLocation,
                                                 String[] options) {
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the source file
    arguments.append("\"" + expFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the Scriptgen tool arguments.
   * 
   * @param capFileLocation
   * @param outputFileLocation
   * @param options
   * @return
   */
  public static String prepareScriptgenArguments(String capFileLocation,
                                                 String outputFileLocation,
                                                 String[] options) {
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        // A user "-o " option is dropped because the output location is always set below from
        // outputFileLocation.
        if (options[i].startsWith("-o ")) {
          arguments.append("");
        }
        else {
          arguments.append(options[i] + " ");
        }
      }
    }
    
    // Set the output option
    arguments.append("-o " + "\"" + outputFileLocation + "\"" + " ");
    
    // Set the source file
    arguments.append("\"" + capFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the Packager tool arguments. The
   * parameters are currently ignored; only the validate command is passed.
   * 
   * @param outputFileName
   * @param options
   * @return
   */
  public static String preparePackagerArguments(String outputFileName,
                                                String[] options) {
    StringBuffer arguments = new StringBuffer();
    
    arguments.append(" validate ");
    
    // Return the arguments string
    return arguments.toString();
  }
  
  /**
   * This method is used to format the DebugProxy tool arguments.
   * 
   * @param outputFileName
   * @param options
   * @return
   */
  public static String prepareDebugProxyArguments(String outputFileName,
                                                  String[] options) {
    // Unlike the APDU tool, no source file is appended; the result is only the options and the
    // optional -o.
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the output option (if needed)
    if (outputFileName != null && !outputFileName.equals("")) {
      File outputFile = new File(outputFileName);
      if (outputFile.exists()) {
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");
      }
      else {
        outputFile.getAbsoluteFile().getParentFile().mkdirs();
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");
      }
    }
          
    // Return the arguments string
    return arguments.toString();
  }

  /**
   * This method is used to format the Installer tool arguments.
   * 
   * @param outputFileName
   * @param options
   * @return
   */
  public static String prepareInstallerArguments(String outputFileName,
                                                 String[] options) {
    // Same output handling as the DebugProxy tool; no input file is passed.
    StringBuffer arguments = new StringBuffer();
    
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    
    // Set the output option (if needed)
    if (outputFileName != null && !outputFileName.equals("")) {
      File outputFile = new File(outputFileName);
      if (outputFile.exists()) {
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");
      }
      else {
        outputFile.getAbsoluteFile().getParentFile().mkdirs();
        arguments.append("-o " + "\"" + outputFileName + "\"" + " ");
      }
    }

    // Return the arguments string
    return arguments.toString();
  }

  /**
   * This method is used to format the Normalize tool arguments.
   * 
   * @param capFileLocation
   * @param options
   * @return
   */
  public static String prepareNormalizerArguments(String capFileLocation,
                                                  String[] options) {
    StringBuffer arguments = new StringBuffer();
    // Set the options
    if (options != null) {
      for (int i = 0; i < options.length; i++) {
        arguments.append(options[i] + " ");
      }
    }
    // Set the source file
    arguments.append("\"" + capFileLocation + "\"");
    
    // Return the arguments string
    return arguments.toString();
  }
  
}
