package com.sylario.ndk.ojcf.core.launchers.options;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;

import java.util.ArrayList;

import org.eclipse.core.resources.IProject;

/**
 * This class is in charge of preparing the options corresponding to every JC
 * toolkit tool.
 * 
 */
public class OptionsPreparer {
  
  /**
   * This method is used to get the APDU Tool config. options.
   * 
   * @param project
   * @param cardProfile
   * @return
   */
  public static String[] prepareAPDUToolOptions(IProject project,
                                                CardProfile cardProfile) {
    // With a null cardProfile no option is added and an empty array is returned.
    JCProperty projectProperty = new JCProperty(project);
    ArrayList<String> optionsList = new ArrayList<String>();
    
    if (cardProfile != null) {
      
      // -p and -h
      if (projectProperty.getAPDU_TOOL_CL_OPTIONS_p()!=null && !projectProperty.getAPDU_TOOL_CL_OPTIONS_p().equals("")) {
        // The flag and its value form a single entry, "-p " plus the value, added only when the
        // value is non-null and non-empty.
        optionsList.add("-p "+projectProperty.getAPDU_TOOL_CL_OPTIONS_p());
      }
      if (projectProperty.getAPDU_TOOL_CL_OPTIONS_h()!=null && !projectProperty.getAPDU_TOOL_CL_OPTIONS_h().equals("")) {
        optionsList.add("-h "+projectProperty.getAPDU_TOOL_CL_OPTIONS_h());
      }
      
      // -nobanner
      if (projectProperty.isAPDU_TOOL_CL_OPTIONS_nobanner()) {        
        optionsList.add("-nobanner");
      }
      
      // -noatr
      if (projectProperty.isAPDU_TOOL_CL_OPTIONS_noatr()) {
        optionsList.add("-noatr");
      }

      // -t0 (tools version 2.2.2 and later)
      int jcdkVersion = cardProfile.getJavaCardToolsVersion();
      // The tools version is an integer such as 222; older tools never receive -t0, even when the
      // property is set.
      if (jcdkVersion>=CardProfile.JC_VERSION_2_2_2) {
        if (projectProperty.isAPDU_TOOL_CL_OPTIONS_t0()) {
          optionsList.add("-t0");
        }
      }
    }
    return optionsList.toArray(new String[0]);
  }
  
  /**
   * Returns the Capgen options (currently none).
   * 
   * @return
   */
  public static String[] prepareCapgenOptions() {
    // Returns an empty array, never null, so callers can loop over it directly.
    return new String[0];
  }
  
  /**
   * This method is used to get the Converter config. options.
   * 
   * @param project
   * @param cardProfile
   * @return
   */
  public static String[] prepareConverterOptions(IProject project,
                                                 CardProfile cardProfile) {
    JCProperty projectProperty = new JCProperty(project);
    ArrayList<String> optionsList = new ArrayList<String>();
    
    if (cardProfile != null) {
      
      // -debug
      if (projectProperty.isCONVERTER_CL_OPTIONS_debug()) {
        optionsList.add("-debug");
      }

      // -exportmap
      if (projectProperty.isCONVERTER_CL_OPTIONS_exportmap()) {        
        optionsList.add("-exportmap");
      }

      // -i
      if (projectProperty.isCONVERTER_CL_OPTIONS_i()) {        
        optionsList.add("-i");
      }

      // -mask
      if (projectProperty.isCONVERTER_CL_OPTIONS_mask()) {        
        optionsList.add("-mask");
      }
      
      // -nobanner
      if (projectProperty.isCONVERTER_CL_OPTIONS_nobanner()) {        
        optionsList.add("-nobanner");
      }
      
      // -noverify
      if (projectProperty.isCONVERTER_CL_OPTIONS_noverify()) {        
        optionsList.add("-noverify");
      }
      
      // -nowarn
      if (projectProperty.isCONVERTER_CL_OPTIONS_nowarn()) {        
        optionsList.add("-nowarn");
      }
      
      // -out CAP, EXP, or JCA
      ArrayList<String> outOptions = new ArrayList<String>();
      if (projectProperty.isCONVERTER_CL_OPTIONS_out_cap()) {        
        outOptions.add("CAP");
      }
      if (projectProperty.isCONVERTER_CL_OPTIONS_out_exp()) {        
        outOptions.add("EXP");
      }
      if (projectProperty.isCONVERTER_CL_OPTIONS_out_jca()) {        
        outOptions.add("JCA");
      }
      // "-out" is added only when a format is selected; without one the converter's default applies.
      // Formats keep the order CAP, EXP, JCA, so selecting CAP and JCA gives "-out CAP JCA".
      StringBuffer outOptionsStrBuf = new StringBuffer("-out ");
      if (outOptions.size() > 0) {
        for (int i = 0; i < outOptions.size(); i++) {
          outOptionsStrBuf.append(outOptions.get(i));
          // The separator goes only between formats, so there is no trailing space.
          if (i < outOptions.size() -1)
            outOptionsStrBuf.append(" ");
        }
        optionsList.add(outOptionsStrBuf.toString());
      }
      
      // -verbose
      if (projectProperty.isCONVERTER_CL_OPTIONS_verbose()) {        
        optionsList.add("-verbose");
      }

      // -sign (Java Card 3 tools only)
      StringBuffer signOptionsStrBuf;
      if (cardProfile.compareJavaCardToolsVersion("3")) {
        if (projectProperty.isCONVERTER_CL_OPTIONS_sign()) {
          signOptionsStrBuf = new StringBuffer("-sign ");
          // The whole signing group is one entry ending in a space; each property value is
          // appended unquoted, and a null value becomes "null".
          signOptionsStrBuf.append("-keystore " + projectProperty.getCONVERTER_CL_OPTIONS_keystore() + " ");
          signOptionsStrBuf.append("-storepass " + projectProperty.getCONVERTER_CL_OPTIONS_storepass() + " ");
          signOptionsStrBuf.append("-alias " + projectProperty.getCONVERTER_CL_OPTIONS_alias() + " ");
          signOptionsStrBuf.append("-passkey " + projectProperty.getCONVERTER_CL_OPTIONS_passkey() + " ");
          optionsList.add(signOptionsStrBuf.toString());
        }
      }
    }
    return optionsList.toArray(new String[0]);
  }
  
  /**
   * This method is used to get the CREF config. options.
   * 
   * @param project
   * @param cardProfile
   * @return
   */
  public static String[] prepareCREFOptions(IProject project,
                                            CardProfile cardProfile) {
    JCProperty projectProperty = new JCProperty(project);
    ArrayList<String> optionsList = new ArrayList<String>();
    
    if (cardProfile != null) {

      // -p (tools versions newer than 2.1.2 only)
      int jcdkVersion = cardProfile.getJavaCardToolsVersion();
      // The comparison is strictly greater than 212, so version 212 itself gets no -p.
      if (jcdkVersion>CardProfile.JC_VERSION_2_1_2 && (projectProperty.getCREF_CL_OPTIONS_p()!= null) && !projectProperty.getCREF_CL_OPTIONS_p().equals("")) {
        optionsList.add("-p "+projectProperty.getCREF_CL_OPTIONS_p());
      }
      
      // -b
      if (projectProperty.isCREF_CL_OPTIONS_b()) {
        optionsList.add("-b");
      }

      // -e
      if (projectProperty.isCREF_CL_OPTIONS_e()) {
        optionsList.add("-e");
      }

      // -n
      if (projectProperty.isCREF_CL_OPTIONS_n()) {
        optionsList.add("-n");
      }
      
      // -nobanner
      if (projectProperty.isCREF_CL_OPTIONS_nobanner()) {
        optionsList.add("-nobanner");
      }
      
      // -nomeminfo
      if (projectProperty.isCREF_CL_OPTIONS_nomeminfo()) {
        optionsList.add("-nomeminfo");
      }
      
      // -s
      if (projectProperty.isCREF_CL_OPTIONS_s()) {
        optionsList.add("-s");
      }
      
      // -t
      if (projectProperty.isCREF_CL_OPTIONS_t()) {
        optionsList.add("-t");
      }
      
      // -z
      if (projectProperty.isCREF_CL_OPTIONS_z()) {
        optionsList.add("-z");
      }

      // Protocol option (Java Card 3 tools only)
      if (cardProfile.compareJavaCardToolsVersion("3")) {
        // The protocol property is added unchanged, with no flag or emptiness check, so its value
        // is passed as a whole option on its own.
        optionsList.add(projectProperty.getCREF_CL_OPTIONS_protocol());
      }
    }
    return optionsList.toArray(new String[0]);
  }
  
  /**
   * This method is used to prepare the options for the JCWde tool
   * 
   * @param project
   * @param cardProfile
   * @return
   */
  public static String[] prepareJCWDEOptions(IProject project,
                                             CardProfile cardProfile) {
    JCProperty projectProperty = new JCProperty(project);
    ArrayList<String> optionsList = new ArrayList<String>();
    
    if (cardProfile != null) {

      // -p
      if (projectProperty.getJCWDE_CL_OPTIONS_p()!= null && !projectProperty.getJCWDE_CL_OPTIONS_p().equals("")) {
        optionsList.add("-p "+projectProperty.getJCWDE_CL_OPTIONS_p());
      }
      
      // -nobanner
      if (projectProperty.isJCWDE_CL_OPTIONS_nobanner()) {        
        optionsList.add("-nobanner");
      }
      
      // -verbose
      if (projectProperty.isJCWDE_CL_OPTIONS_verbose()) {
        optionsList.add("-verbose");
      }
      
      // -t0 (tools version 2.2.2 and later)
      int jcdkVersion = cardProfile.getJavaCardToolsVersion();
      if (jcdkVersion>=CardProfile.JC_VERSION_2_2_2) {
        if (projectProperty.isJCWDE_CL_OPTIONS_t0()) {
          optionsList.add("-t0");
        }
      }
    }
    return optionsList.toArray(new String[0]);
  }
  
  /**
   * Returns the off-card verifier options (currently none).
   * 
   * @return
   */
  public static String[] prepareOffCardVerifierOptions() {
    return new String[0];
  }
  
  /**
   * Returns the Scriptgen options (currently none).
   * 
   * @return
   */
  public static String[] prepareScriptgenOptions() {
    return new String[0];
  }
  
  /**
   * Returns the Normalize options (currently none).
   * 
   * @return
   */
  public static String[] prepareNormalizeOptions() {
    return new String[0];
  }
}
