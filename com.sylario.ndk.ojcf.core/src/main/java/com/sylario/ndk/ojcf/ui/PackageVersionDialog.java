package com.sylario.ndk.ojcf.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal input dialog for a package's major and minor version, each limited to two characters, plus
 * an automatic-incrementation check box. The values are read through the getters after open
 * returns.
 */
public class PackageVersionDialog extends Dialog implements VerifyKeyListener{

	private String title;
	private String message;

	private String majorVersionValue = ""; //$NON-NLS-1$
	private String minorVersionValue = ""; //$NON-NLS-1$
	private Button okButton;
	private StyledText majorVersionText;
	private StyledText minorVersionText;

	private Text errorMessageText;
	private String errorMessage;

	private Button automaticIncrementationBouton;
	private boolean automaticIncrementationValue;
	
	/**
	 * Create an input dialog with OK and Cancel buttons. Note that the dialog
	 * will have no visual representation (no widgets) until it is told to open.
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * 
	 * @param parentShell
	 *            the parent shell, or null to create a top-level shell
	 * @param dialogTitle
	 *            the dialog title, or <code>null</code> if none
	 * @param dialogMessage
	 *            the dialog message, or <code>null</code> if none
	 * @param initialMajorValue
	 *            the initial major version, or <code>null</code> if none (equivalent to the empty
	 *            string)
	 * @param initialMinorValue
	 *            the initial minor version, or <code>null</code> if none (equivalent to the empty
	 *            string)
	 * @param automaticIncrementationState
	 *            the initial state of the automatic incrementation check box
	 *
	 * @see org.eclipse.jface.window.Window#open()
	 */
    public PackageVersionDialog(final Shell parentShell, String dialogTitle, String dialogMessage, String initialMajorValue, String initialMinorValue, boolean automaticIncrementationState) {
		super(parentShell);
		this.title = dialogTitle;
		this.message = dialogMessage;
		// A null initial value becomes the empty string, so the field starts blank.
		if (initialMajorValue == null) {
			majorVersionValue = ""; //$NON-NLS-1$
		} else {
			majorVersionValue = initialMajorValue;
		}
		if (initialMinorValue == null) {
			minorVersionValue = ""; //$NON-NLS-1$
		} else {
			minorVersionValue = initialMinorValue;
		}
		
		this.automaticIncrementationValue = automaticIncrementationState;
	}
	
	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected void buttonPressed(int buttonId) {
		// Cancel sets both values to null. Callers tell a cancelled dialog from an empty entry by
		// that null.
		if (buttonId == IDialogConstants.OK_ID) {
			majorVersionValue = majorVersionText.getText();
			minorVersionValue = minorVersionText.getText();
		} else {
			majorVersionValue = null;
			minorVersionValue = null;
		}
		
		// The check box state is kept for every button, Cancel included.
		this.automaticIncrementationValue = this.automaticIncrementationBouton.getSelection();
		
		super.buttonPressed(buttonId);
	}
	
	/* (non-Javadoc)
	 * Method declared on Window.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null) {
			shell.setText(title);
		}
	}
	
	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		
		//do this here because setting the text will set enablement on the ok button
		majorVersionText.setFocus();
		// Setting the text fires the modify listener, so validation runs once per field here. The
		// null checks matter when the dialog is reopened after Cancel has nulled the values.
		if (majorVersionValue != null) {
			majorVersionText.setText(majorVersionValue);
			majorVersionText.selectAll();
		}
		
		if (minorVersionValue != null) {
			minorVersionText.setText(minorVersionValue);
		}
	}
	
	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);

		// create message
		if (message != null) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(GridData.GRAB_HORIZONTAL
					| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_CENTER);
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}


		Composite majorVersionComposite = new Composite(composite,SWT.NULL);
		majorVersionComposite.setFont(parent.getFont());
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		majorVersionComposite.setLayout(layout);
		majorVersionComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));



		Label majorVersionLabel = new Label(majorVersionComposite, SWT.WRAP);
		majorVersionLabel.setText("Major Version"); //$NON-NLS-1$

		majorVersionText = new StyledText(majorVersionComposite, getInputTextStyle());
		majorVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		majorVersionText.addModifyListener(new ModifyListener() {
			/**
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		// At most two characters, so a field typed with digits only holds 0 to 99. An empty field
		// is still accepted.
		majorVersionText.setTextLimit(2);
		// Both version fields are given the key filter in verifyKey.
		majorVersionText.addVerifyKeyListener(this);
		
		
		Composite minorVersionComposite = new Composite(composite,SWT.NULL);
		minorVersionComposite.setFont(parent.getFont());
		// Reuses the same two-column GridLayout instance that the major composite uses.
		minorVersionComposite.setLayout(layout);
		minorVersionComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));


		Label minorVersionLabel = new Label(minorVersionComposite, SWT.WRAP);
		minorVersionLabel.setText("Minor Version"); //$NON-NLS-1$

		minorVersionText = new StyledText(minorVersionComposite, getInputTextStyle());
		minorVersionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		minorVersionText.addModifyListener(new ModifyListener() {
			/**
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		minorVersionText.setTextLimit(2);
		minorVersionText.addVerifyKeyListener(this);
     
        
        automaticIncrementationBouton = new Button(composite, SWT.CHECK);
        automaticIncrementationBouton.setText("Automatic incrementation"); //$NON-NLS-1$
        automaticIncrementationBouton.setSelection(this.automaticIncrementationValue);
        

		errorMessageText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		errorMessageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		errorMessageText.setBackground(errorMessageText.getDisplay()
				.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		// Shows any message set before the widgets existed. Until errorMessageText is created,
		// setErrorMessage only stores the message.
		setErrorMessage(errorMessage);

		applyDialogFont(composite);
		return composite;
	}
	
	/**
	 * Returns the ok button.
	 * 
	 * @return the ok button
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns the text area.
	 * 
	 * @return the text area
	 */
	protected StyledText getMajorVersionText() {
		return majorVersionText;
	}

	/**
	 * Returns the text area.
	 * 
	 * @return the text area
	 */
	protected StyledText getMinorVersionText() {
		return minorVersionText;
	}
	
	protected Button getAutomaticIncrementationBouton() {
		return this.automaticIncrementationBouton;
	}

	/**
	 * Returns the string typed into this input dialog.
	 * 
	 * @return the input string
	 */
	public String getMinorVersionValue() {
		return minorVersionValue;
	}
	
	public String getMajorVersionValue() {
		return majorVersionValue;
	}

	/**
	 * @return Returns the automaticIncrementationValue.
	 */
	public boolean getAutomaticIncrementationValue() {
		return this.automaticIncrementationValue;
	}

	/**
	 * Validates the input.
	 * <p>
	 * This implementation accepts any input and clears the error message.
	 * This hook method is called whenever the text changes in the input field.
	 * </p>
	 */
	protected void validateInput() {
		// Always clears the message, so OK stays enabled for any input, empty fields included. An
		// override can set a message to block OK.
		setErrorMessage(null);
	}
	
	/**
	 * Sets or clears the error message.
	 * If not <code>null</code>, the OK button is disabled.
	 * 
	 * @param errorMessage the error message, or <code>null</code> to clear
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		if (errorMessageText != null && !errorMessageText.isDisposed()) {
			// A blank two-line text keeps the area's height reserved while no message is shown.
			errorMessageText.setText(errorMessage == null ? " \n " : errorMessage);//$NON-NLS-1$
			// A whitespace-only message is hidden, but because it is non-null it still disables
			// OK.
			boolean hasError = errorMessage != null && (StringConverter.removeWhiteSpaces(errorMessage)).length() > 0;
			errorMessageText.setEnabled(hasError);
			errorMessageText.setVisible(hasError);
			errorMessageText.getParent().update();
			//Access the ok button by id, in case clients have overridden button creation.
			Control button = getButton(IDialogConstants.OK_ID);
			if (button != null) {
				button.setEnabled(errorMessage == null);
			}
		}
	}

	/**
	 * Returns the style bits that should be used for the input text field.
	 * Defaults to a single line entry. Subclasses may override.
	 * 
	 * @return the integer style bits that should be used when creating the
	 *         input text
	 */
	protected int getInputTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}
	
	/**
	 * Lets through digits and the listed editing, arrow, Home and End keys. Any other keystroke,
	 * Ctrl+V included, is cancelled. Text set through setText does not pass through this filter.
	 */
	public void verifyKey(final VerifyEvent event) {
        final char kChar = event.character;
        final int code = event.keyCode;
        
        //Digits
        if ((kChar < '0' || kChar > '9')
              //Backspace
              && code != SWT.BS 
              //Delete
              && code != SWT.DEL 
              //Arrows
              && code != SWT.ARROW_LEFT && code != SWT.ARROW_RIGHT 
              && code != SWT.ARROW_DOWN && code != SWT.ARROW_UP
              //Home and End
              && code != SWT.HOME
              && code != SWT.END) {
                event.doit = false;
        }
    }
}
