package com.sylario.ndk.ojcf.core.launchers;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;

/**
 * Runs the card simulator executable of a card profile (cref) in a console named by the title.
 */
public class CREFLauncher
{
   private static final CREFLauncher launcher = new CREFLauncher();

   public static CREFLauncher getLauncher()
   {
      return launcher;
   }

   /**
    * Starts the simulator and returns once it has started. The kind number of the callers is not
    * needed here.
    */
   public IStatus launch(CardProfile cardProfile, String arguments, String title, int kind)
   {
      if (cardProfile == null || cardProfile.getStatus().getSeverity() == IStatus.ERROR)
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", OJCFCore.CARD_PROFILE_ERROR, null);
      try
      {
         File executable = cardProfile.getJavaCardToolExecutable();
         String[] args = DebugPlugin.parseArguments(arguments);
         String[] commandLine = new String[args.length + 1];
         commandLine[0] = executable.getAbsolutePath();
         System.arraycopy(args, 0, commandLine, 1, args.length);
         Process process = DebugPlugin.exec(commandLine, executable.getParentFile());
         ILaunch launch = new Launch(null, ILaunchManager.RUN_MODE, null);
         DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
         DebugPlugin.newProcess(launch, process, title);
         return new Status(IStatus.OK, "com.sylario.ndk.ojcf.core", title + " started", null);
      } catch (Exception e)
      {
         return new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", e.getMessage(), e);
      }
   }
}
