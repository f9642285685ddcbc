/*
 * Configuration type ids looked up through the launch manager, and attribute keys storing CREF and
 * script file paths in a configuration.
 */
package com.sylario.ndk.ojcf.launching.core;

public interface IJavaCardLaunchConstants
{
  public static final String JCWDE_LAUNCH_CONFIG_TYPE = "EclipseOJCF.JCWDE.launchConfigurationType";

  public static final String CREF_LAUNCH_CONFIG_TYPE = "EclipseOJCF.CREF.launchConfigurationType";
  public static final String CREF_FILE = "EclipseOJCF.CREF.file";
  public static final String SCRIPT_LAUNCH_CONFIG_TYPE = "EclipseOJCF.SCRIPT.launchConfigurationType";
  public static final String SCRIPT_FILE = "EclipseOJCF.SCRIPT.file";
}
