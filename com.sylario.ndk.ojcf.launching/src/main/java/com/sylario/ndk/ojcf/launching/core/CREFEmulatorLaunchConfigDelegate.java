/*
 * Launch delegate for CREF configurations. It reads the file path stored under CREF_FILE, looks up
 * the project's card profile, prepares CREF options from project and profile, and passes all three
 * to OJCFCore.startCREF. Any status other than OK is rethrown as a CoreException so the launch
 * framework reports it.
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

public class CREFEmulatorLaunchConfigDelegate extends AbstractJavaLaunchConfigurationDelegate implements ILaunchConfigurationDelegate
{
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) 
	throws CoreException
	{
		// Holds the OS path written by the CREF shortcut's createConfiguration, or "" if the
		// attribute is absent.
		String crefFileName = configuration.getAttribute(IJavaCardLaunchConstants.CREF_FILE, "");

		IProject project = getJavaProject(configuration).getProject();
		CardProfile cardProfile = OJCFCore.getCardProfile(project, false);

		String[] options = OptionsPreparer.prepareCREFOptions(project, cardProfile);

		IStatus status = OJCFCore.startCREF(cardProfile, crefFileName, options);

		if (status.getSeverity() != IStatus.OK) throw new CoreException(status);
	}
}
