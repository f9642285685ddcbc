package com.sylario.ndk.ojcf.core.launchers;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Runs a Java Card kit tool of a card profile as a Java application through Eclipse's launching,
 * so that its output shows in a console named by the launch title.
 */
public class JCToolLauncher
{
   /**
    * Main class of each tool, indexed by the tool number the callers pass.
    */
   private static final String[] MAIN_CLASSES =
   {
      null,
      "com.sun.javacard.apdutool.Main",
      "com.sun.javacard.capdump.CapDump",
      "com.sun.javacard.jcasm.cap.Main",
      "com.sun.javacard.converter.ConverterHarness",
      null,
      "com.sun.javacard.jcwde.Main",
      "com.sun.javacard.scriptgen.Main",
      "com.sun.javacard.offcardverifier.Verifier",
      "com.sun.javacard.offcardverifier.VerifyExp",
      "com.sun.javacard.debugproxy.Main",
      null,
      "com.sun.javacard.offcardinstaller.Main",
      "com.sun.javacard.normalizer.Main",
      "com.sun.javacard.packager.Main"
   };

   private static final int CONVERTER = 4;

   private int tool;

   private IJavaProject[] classpathProjects;

   private JCToolLauncher(int tool, IJavaProject[] classpathProjects)
   {
      this.tool = tool;
      this.classpathProjects = classpathProjects;
   }

   public static JCToolLauncher getLauncher(int tool)
   {
      return new JCToolLauncher(tool, new IJavaProject[0]);
   }

   /**
    * A launcher whose JVM also has the output folders of the given projects on its classpath.
    */
   public static JCToolLauncher getLauncher(int tool, IJavaProject[] classpathProjects)
   {
      return new JCToolLauncher(tool, classpathProjects);
   }

   /**
    * Starts the tool and returns once it has started. The kind number of the callers is not
    * needed here.
    */
   public IStatus launch(CardProfile cardProfile, String arguments, String title, int kind)
   {
      return launch(cardProfile, arguments, title, false, ILaunchManager.RUN_MODE);
   }

   /**
    * Starts the tool in debug mode, so that breakpoints in the classpath projects stop.
    */
   public IStatus launch(CardProfile cardProfile, String arguments, String title, int kind, int debugKind)
   {
      return launch(cardProfile, arguments, title, false, ILaunchManager.DEBUG_MODE);
   }

   /**
    * Runs the tool; with waitForEnd the call returns when the tool has ended, and a non-zero exit
    * gives an ERROR status holding the tool's message.
    */
   public IStatus launch(CardProfile cardProfile, String arguments, String title, boolean waitForEnd, int kind)
   {
      return launch(cardProfile, arguments, title, waitForEnd, ILaunchManager.RUN_MODE);
   }

   private IStatus launch(CardProfile cardProfile, String arguments, String title, boolean waitForEnd, String mode)
   {
      if (cardProfile == null || cardProfile.getStatus().getSeverity() == IStatus.ERROR)
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", OJCFCore.CARD_PROFILE_ERROR, null);
      try
      {
         List<String> classpath = new ArrayList<String>();
         if (tool == CONVERTER && cardProfile.getJavaCardConverterClassLoader() != null)
            addURLs(classpath, cardProfile.getJavaCardConverterClassLoader().getURLs());
         addURLs(classpath, cardProfile.getJavaCardToolsClassLoader().getURLs());
         for (IJavaProject project : classpathProjects)
         {
            File output = project.getProject().getLocation()
                  .append(project.getOutputLocation().removeFirstSegments(1)).toFile();
            classpath.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(output.getAbsolutePath())).getMemento());
         }

         ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
         ILaunchConfigurationType type = manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
         ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(title));
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, MAIN_CLASSES[tool]);
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, arguments);
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
         wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, classpath);
         if (mode.equals(ILaunchManager.DEBUG_MODE) && classpathProjects.length > 0)
            // source lookup of the debugged applets
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, classpathProjects[0].getElementName());
         ILaunch launch = wc.launch(mode, null);
         return waitForEnd ? waitFor(launch.getProcesses()[0], title) : new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", title + " started", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }

   private static void addURLs(List<String> classpath, URL[] urls) throws Exception
   {
      for (URL url : urls)
      {
         classpath.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(new File(url.toURI()).getAbsolutePath())).getMemento());
      }
   }

   /**
    * Waits for the end of a tool process; a non-zero exit gives an ERROR with the tool's output.
    */
   static IStatus waitFor(IProcess process, String title) throws CoreException, InterruptedException
   {
      final StringBuffer output = new StringBuffer();
      process.getStreamsProxy().getErrorStreamMonitor().addListener((text, monitor) -> output.append(text));
      process.getStreamsProxy().getOutputStreamMonitor().addListener((text, monitor) -> output.append(text));
      output.append(process.getStreamsProxy().getErrorStreamMonitor().getContents());
      output.append(process.getStreamsProxy().getOutputStreamMonitor().getContents());
      while (!process.isTerminated())
         Thread.sleep(50);
      if (process.getExitValue() != 0)
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", output.toString().trim(), null);
      return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", title + " done", null);
   }
}
