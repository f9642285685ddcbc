/*
 * Gives the launch dialog a single SCRIPTFileTab for every launch mode; the dialog and mode
 * arguments are not used when building the tab.
 */
package com.sylario.ndk.ojcf.launching.script;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

/**
 * The tab group for the SCRIPT launch configuration page
 */
public class SCRIPTLaunchConfigurationTabGroup extends
		AbstractLaunchConfigurationTabGroup {

	public void createTabs(final ILaunchConfigurationDialog dialog,
			final String mode) {
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
				new SCRIPTFileTab()
		};
		setTabs(tabs);
	}

}
