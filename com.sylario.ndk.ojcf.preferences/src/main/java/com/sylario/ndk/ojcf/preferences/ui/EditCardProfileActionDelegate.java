package com.sylario.ndk.ojcf.preferences.ui;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.preferences.ui.pages.CardProfileEditorDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate;

/**
 * Opens the card profile editor dialog for one profile and keeps the dialog's return code.
 */
public class EditCardProfileActionDelegate
	implements IActionDelegate {

	private CardProfile cardProfile;

	/**
	 * Stays at the int default of 0 until run has opened the dialog.
	 */
	private int returnedCode;
	
	private boolean isNew = false;
	private Shell shell;

	/**
	 * Constructor Called when shell or isNew param is given.
	 *
	 * @param cardProfile the card profile
	 * @param isNew true if editing new device
	 * @param shell the shell
	 */
	public EditCardProfileActionDelegate(CardProfile cardProfile, boolean isNew, Shell shell) {
		this.cardProfile = cardProfile;
		this.isNew = isNew;
		this.shell = shell;
	}

	/**
	 * Runs the action: opens the card profile editor dialog on the current
	 * card profile and keeps the code returned by the dialog.
	 *
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// isNew is fixed at construction and passed to each new dialog.
		CardProfileEditorDialog dialog = getDeviceEditorDialog(shell);
		dialog.setCardProfile(cardProfile);
		this.returnedCode = dialog.open();
	}

	public int getDialogReturnedCode(){
		return this.returnedCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Replaces any profile given to the constructor. The action is enabled only when the
		// selection is exactly one CardProfile.
		cardProfile = null;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			if (ss.size() == 1) {
				Object obj = ss.getFirstElement();
				if (obj instanceof CardProfile){
					cardProfile = (CardProfile)obj;
				}
			}
		}
		action.setEnabled(cardProfile != null);
	}

	/**
	 * Get device editor dialog.
	 *
	 * @param shell the shell
	 * @return the device editor dialog
	 */
	protected CardProfileEditorDialog getDeviceEditorDialog(Shell shell) {
		return new CardProfileEditorDialog(shell, isNew);
	}
}
