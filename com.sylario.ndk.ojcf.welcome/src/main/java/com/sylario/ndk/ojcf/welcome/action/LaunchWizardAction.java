package com.sylario.ndk.ojcf.welcome.action;

import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;
import org.eclipse.ui.intro.config.IIntroURL;
import org.eclipse.ui.intro.config.IntroURLFactory;

/**
 * Intro action opening the new-wizard named by the "id" parameter.
 */
public class LaunchWizardAction implements IIntroAction {

	private String wizardId;

	public void run(IIntroSite introSite, Properties params) {
		// retrieve the wizard id from the intro action parameters
		wizardId = params.getProperty("id"); //$NON-NLS-1$
		// Without an "id" parameter nothing happens: the intro is not switched and no wizard
		// opens.
		if (wizardId == null) {
			return;
		}
		// prepare and execute special intro command that
		// switches the intro to the launch bar
		StringBuffer cmd = new StringBuffer();
		cmd.append("http://org.eclipse.ui.intro/switchToLaunchBar"); //$NON-NLS-1$
		IIntroURL introURL = IntroURLFactory.createIntroURL(cmd.toString());
		// If no intro URL is created, the wizard still opens without switching the intro.
		if (introURL != null) {
			introURL.execute();
		}

		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		try {
			// on ouvre le wizard
			IWorkbenchWizard wizard = PlatformUI
					.getWorkbench().getNewWizardRegistry().findWizard(wizardId)
					.createWizard();
			// Initialised with a null selection, so the wizard starts with no selected resource.
			wizard.init(PlatformUI.getWorkbench(), null);
			WizardDialog dialog = new WizardDialog(window.getShell(), wizard);
			dialog.open();
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

}
