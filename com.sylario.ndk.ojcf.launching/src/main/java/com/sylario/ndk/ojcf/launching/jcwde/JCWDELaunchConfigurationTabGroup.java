/*
 * Supplies the JCWDE launch configuration dialog with its two tabs, JavaCardMainTab followed by
 * JavaCardEmulationTab.
 */
package com.sylario.ndk.ojcf.launching.jcwde;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class JCWDELaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

  /**
   * The constructor.
   */
  public JCWDELaunchConfigurationTabGroup() {
    super();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.debug.ui.ILaunchConfigurationTabGroup#createTabs(org.eclipse
   * .debug.ui.ILaunchConfigurationDialog, java.lang.String)
   */
  @Override
  public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
	  // The array order is the order the tabs appear in the dialog, so the main tab comes first.
	  ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
			  new JavaCardMainTab(),
			  new JavaCardEmulationTab() };
	  setTabs(tabs);
	  
  }
}
