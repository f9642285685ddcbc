package com.sylario.ndk.ojcf.preferences.ui.pages;

import com.sylario.ndk.ojcf.core.CardProfile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Base class for one page of the card profile editor dialog.
 */
public abstract class AbstractCardProfileEditorPage extends Composite {

	protected CardProfileEditorDialog dialog;
	protected CardProfile cardProfile;//You can access card profile model objet from this field
	protected String errorMessage;
	protected boolean valid;

	protected boolean isNew = false;

	/**
	 * getDescription and addPageControls are called from this constructor, before any subclass
	 * constructor body has run. Subclass fields are therefore still at their defaults there.
	 */
	public AbstractCardProfileEditorPage(Composite parent, int style) {
		super(parent, style);
		// A page starts out valid.
		this.valid = true;

		setLayoutData(new GridData(GridData.FILL_BOTH));
		setLayout(new GridLayout(1, true));

		//top composite
		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		topComposite.setLayout(new GridLayout(1, true));

		//description
		Label label = new Label(topComposite, SWT.NONE);
		label.setText(getDescription());
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//in the center of the page
		Composite controlsComposite = new Composite(topComposite, SWT.NONE);
		controlsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// addPageControls receives an empty composite that already has layout data.
		addPageControls(controlsComposite);
	}

	/**
	 * Commit appropriate changes to the card profile.
	 * @throws CoreException if committing changes fails.
	 */
	public abstract void commitCardProfileChanges() throws CoreException;

	/**
	 * Get description.
	 * @return description
	 */
	public abstract String getDescription();

	/**
	 * Get title.
	 * @return title
	 */
	public abstract String getTitle();



	/**
	 * Set the card profile
	 * @param cardProfile
	 */
	public void setCardProfile(CardProfile cardProfile) {
		this.cardProfile = cardProfile;
	}

	/**
	 * Set dialog.
	 * @param dialog
	 */
	void setDialog(CardProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Validate page.
	 */
	protected abstract void validatePage();

	/**
	 * Add page controls.
	 * @param parent Parent composite of the page controls.
	 */
	protected abstract void addPageControls(Composite parent);

	/**
	 * Set error message.
	 * @param message
	 */
	protected void setErrorMessage(String message) {
		// The message is always stored, but it reaches the dialog only after setDialog.
		this.errorMessage = message;
		if (dialog != null) {
			dialog.setErrorMessage(message);
		}
	}

	/**
	 * Set message.
	 * @param message
	 * @param statusSeverity
	 */
	protected void setMessage(String message, int statusSeverity) {
		// Plain messages are stored in errorMessage as well.
		this.errorMessage = message;
		if (dialog != null) {
			dialog.setMessage(message, statusSeverity);
		}
	}

	/**
	 * Validate pages.
	 */
	protected void validatePages() {
		// Does nothing until a dialog is attached.
		if (dialog != null)
			dialog.updateCompletionState();
	}

	/**
	 * Prompt the user to select a file for the given field.
	 *
	 * @param shell The shell to use.
	 * @param currentFile The currently selected file.
	 */
	protected String promptForArchiveFile(Shell shell, String currentFile) {
		FileDialog fDialog = new FileDialog(shell);
		// A single filter entry that matches both jar and zip files.
		fDialog.setFilterExtensions(new String[] {"*.jar;*.zip"});
		// currentFile must not be null.
		fDialog.setFileName(currentFile.toString());
		return fDialog.open();
	}

	/**
	 * Prompt the user to select a directory for the given field.
	 *
	 * @param shell The shell to use.
	 */
	protected String promptForArchiveDir(Shell shell) {
		DirectoryDialog dDialog = new DirectoryDialog(shell);
		return dDialog.open();
	}

}
