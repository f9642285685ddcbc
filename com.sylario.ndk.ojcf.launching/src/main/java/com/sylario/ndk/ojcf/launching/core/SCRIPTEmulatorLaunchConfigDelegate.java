/*
 * Launch delegate for script configurations. It reads the script path stored under SCRIPT_FILE,
 * looks up the project's card profile, prepares APDU tool options, and passes them to
 * OJCFCore.runScript. Any status other than OK is rethrown as a CoreException.
 */
package com.sylario.ndk.ojcf.launching.core;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;

public class SCRIPTEmulatorLaunchConfigDelegate extends AbstractJavaLaunchConfigurationDelegate implements ILaunchConfigurationDelegate
{
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) 
	throws CoreException
	{
		// Writes to standard output on every launch.
		System.out.println("launch");
		// Yields "" when the attribute is missing, and that value is passed on unchanged.
		String scriptFileName = configuration.getAttribute(IJavaCardLaunchConstants.SCRIPT_FILE, "");

		IProject project = getJavaProject(configuration).getProject();
		CardProfile cardProfile = OJCFCore.getCardProfile(project, false);

		String[] options = OptionsPreparer.prepareAPDUToolOptions(project, cardProfile);

		IStatus status = OJCFCore.runScript(cardProfile, scriptFileName, options);

		if (status.getSeverity() != IStatus.OK) throw new CoreException(status);
	}
}
