/*
 * Builds the tab set for the CREF launch configuration dialog: a single CREFFileTab, the same for
 * every launch mode, since the mode argument is not consulted.
 */
package com.sylario.ndk.ojcf.launching.cref;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class CREFLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

	/**
	 * @see ILaunchConfigurationTabGroup#createTabs(ILaunchConfigurationDialog,
	 *      String)
	 */
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new CREFFileTab()};
		setTabs(tabs);
	}

}
