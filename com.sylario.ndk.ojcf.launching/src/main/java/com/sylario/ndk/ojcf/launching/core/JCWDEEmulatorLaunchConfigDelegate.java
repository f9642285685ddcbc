/*
 * Launch delegate for JCWDE configurations. It resolves the main type name stored in the
 * configuration to its compilation unit, gets the project's card profile and JCWDE options, and
 * starts JCWDE through OJCFCore. The debug flag is true only for the "debug" mode, and any status
 * other than OK becomes a CoreException.
 */
package com.sylario.ndk.ojcf.launching.core;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class JCWDEEmulatorLaunchConfigDelegate extends AbstractJavaLaunchConfigurationDelegate
{
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
	throws CoreException
	{	
		if (monitor == null) monitor = new NullProgressMonitor();

		ICompilationUnit applet = getCompilationUnit(configuration);	
		// startJCWDE takes an array, but this launch always passes exactly one unit.
		ICompilationUnit[] applets = new ICompilationUnit[]{applet};

		IProject project = getJavaProject(configuration).getProject();
		CardProfile profile = OJCFCore.getCardProfile(project, false);		

		// Prepares the options for the run according to the selected card profile
		String[] options = OptionsPreparer.prepareJCWDEOptions(project, profile);

		boolean inDebugMode = getDebugMode(mode);
		IStatus status = OJCFCore.startJCWDE(profile, applets, options, inDebugMode);
		if (status.getSeverity() != IStatus.OK) throw new CoreException(status);
	}

	private ICompilationUnit getCompilationUnit(ILaunchConfiguration configuration) throws CoreException
	{
		IJavaProject project = super.getJavaProject(configuration);
		String applet = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "");
		// findType returns null when no type of that fully qualified name exists, including when
		// the attribute is empty.
		IType appletType = project.findType(applet);
		// Stops the launch with a message naming the applet and the project, instead of passing a
		// null unit onward.
		if (appletType == null)
			throw new CoreException(new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.launching", "Applet " + applet + " not found in " + project.getElementName()));
		return appletType.getCompilationUnit();
	}
	
	private boolean getDebugMode(String mode)
	{
		// Any mode other than "debug", such as "run", gives false; a null mode throws
		// NullPointerException.
		if (mode.equals("debug")) return true;
		return false;
	}
}
