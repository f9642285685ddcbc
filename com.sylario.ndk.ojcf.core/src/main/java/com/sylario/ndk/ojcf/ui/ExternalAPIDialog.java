package com.sylario.ndk.ojcf.ui;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.ExternalAPICore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Allow to extract external APIs from a path or an archive file.
 */
public class ExternalAPIDialog extends Dialog implements ModifyListener,SelectionListener {

	/** The message to accompany the image */
	private Label						messageImageLabel;

	/** The message */
	private Label						messageText;

	/** The folder or archive file name entry field */
	private Text						inputLocationText;

	/** Button to invoke the local directory browser */
	private Button						localBrowseButton;

	/** Button to clean the output location */
	private Button						cleanButton;

	/** Button to invoke the archive file browser */
	private Button						archiveBrowseButton;

	/** Button to invoke an output browser */
	private Button						outputBrowseButton;

	/** Button which trigger the default output */
	private Button						defaultOutputButton;

	/** The default folder where to extract the APIs */
	private Text						defaultOutputLocationText;

	/** Button which trigger the local user specified output */
	private Button						userOutputButton;

	/** The user specified folder where to extract the APIs */
	private Text						userOutputLocationText;

	/** The device concerned by the APIs extraction */
	private CardProfile						cardProfile;

	/** The input location */
	private String						input;

	/** The output location */
	private String						output;

	/** true if input has to be cleaned */
	private boolean						isToBeCleaned;
	
	/**
	 * Filled by okPressed from the extraction result; empty until then.
	 */
	private ArrayList<File> classpaths = new ArrayList<File>();
	
	private ArrayList<File> exportpaths = new ArrayList<File>();

	/**
	 * Creates an ExternalAPIDialog.
	 * @param parentShell - the shell which will be the parent of the new instance
	 */
	public ExternalAPIDialog(Shell parentShell) {
		super(parentShell);
	}

	/* (non-Javadoc)
	 * Method declared on Window.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add External API");
	}

	/* (non-Javadoc)
	 * Method declared on Window.
	 */
	public void create() {
		// The state check runs after super.create() because the OK button only exists once the
		// button bar is built.
		super.create();
		updateCompletionState();
	}

	/**
	 * Set the card profile
	 * @param device - the card profile
	 */
	public void setCardProfile(CardProfile device) {
		cardProfile = device;
	}
	
	/**
	 * Returns the list itself, which okPressed replaces with a new one from the extraction.
	 */
	public ArrayList<File> getClasspaths() {
		return classpaths;
	}
	
	/**
	 * Each File is resolved to its canonical path; the first IOException aborts the whole call.
	 */
	public ArrayList<String> getClasspathsAsStringArrayList() throws IOException {
		ArrayList<String> classpathString = new ArrayList<>();
		String    canonicalPath = null;
		for (File file : classpaths) {
			canonicalPath = file.getCanonicalPath();
			classpathString.add( canonicalPath);
		}
		return classpathString;
	}
	
	public ArrayList<File> getExportpaths() {
		return exportpaths;
	}
	
	public ArrayList<String> getExportpathsAsStringArrayList() throws IOException {
		ArrayList<String> exportpathString = new ArrayList<>();
		String    canonicalPath = null;
		for (File file : exportpaths) {
			canonicalPath = file.getCanonicalPath();
			exportpathString.add( canonicalPath);
		}
		return exportpathString;
	}

	/* (non-Javadoc)
	 * Method declared on Dialog.
	 */
	protected void okPressed() {
		// create a ExternalAPI core
		if (cardProfile == null || cardProfile.getJavaCardToolsClassLoader() == null) {
			MessageDialog.openError(getShell(), "Error by getting card profile",
					"The card profile is not valid.\nPlease set a correct JavaCard\u2122 path for this card profile");
		} else {
			// input, output and isToBeCleaned are the values left by the last
			// updateCompletionState call, which only enables OK once they form a usable pair.
			ExternalAPICore extAPI = new ExternalAPICore(cardProfile.getJavaCardToolsClassLoader(), input, output, isToBeCleaned);

			extAPI.runWithProgressMonitor(getShell());
			classpaths = extAPI.getClasspaths();
			exportpaths = extAPI.getExportpaths();
		}
		// The dialog closes on both branches; after the error no extraction runs and the path
		// lists keep their previous contents.
		super.okPressed();
	}

	/**
	 * Create the contents of the dialog	
	 * @param parent
	 * @return Control
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = new Composite(parent, SWT.NULL);

		composite.setLayout(new GridLayout(1, true));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		/* Create message composite */
		Composite messageComposite = new Composite(composite, SWT.NULL);
		GridLayout	messageLayout = new GridLayout();
		messageLayout.numColumns = 2;
		messageLayout.makeColumnsEqualWidth = false;
		messageComposite.setLayout(messageLayout);
		messageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		// create message image
		messageImageLabel = new Label(messageComposite, SWT.NULL);
		GridData imageData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		messageImageLabel.setLayoutData(imageData);


		// create message
		messageText = new Label(messageComposite, SWT.WRAP);
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 300;
		messageText.setLayoutData(textData);


		/* Create input composite */
		Group inputComposite = new Group(composite, SWT.NULL);
		inputComposite.setText("Input location");

		GridLayout	inputLayout = new GridLayout();
		inputLayout.numColumns = 3;
		inputComposite.setLayout(inputLayout);
		inputComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// create input location field
		inputLocationText = new Text(inputComposite, SWT.BORDER);
		GridData locationData = new GridData(GridData.FILL_HORIZONTAL);
		locationData.widthHint = 250;
		inputLocationText.setLayoutData(locationData);
		inputLocationText.addModifyListener(this);

		// create a local button
		localBrowseButton = new Button(inputComposite, SWT.PUSH);
		localBrowseButton.setText("Local...");
		localBrowseButton.addSelectionListener(this);
		localBrowseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// create an archive button
		archiveBrowseButton = new Button(inputComposite, SWT.PUSH);
		archiveBrowseButton.setText("Archive...");
		archiveBrowseButton.addSelectionListener(this);
		archiveBrowseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		/* Create output composite */
		Group outputComposite = new Group(composite, SWT.NULL);
		outputComposite.setText("Output location");

		GridLayout	outputLayout = new GridLayout();
		outputLayout.numColumns = 3;
		outputComposite.setLayout(outputLayout);
		outputComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// create a clean check button
		cleanButton = new Button(outputComposite, SWT.CHECK | SWT.DRAG);
		cleanButton.setText("Clean output location");
		cleanButton.setSelection(true); // by default the clean button is checked
		cleanButton.setToolTipText("The cleaning consists in :\n" +
				" - putting .exp files in the directory api_export_files\n" +
				" - putting .class and .java files in a jar library\n" +
				" - putting javadoc files in the directory javadoc");
		GridData extractButtonGD = new GridData(GridData.FILL_HORIZONTAL);
		extractButtonGD.horizontalSpan = 3;
		cleanButton.setLayoutData(extractButtonGD);
		cleanButton.addSelectionListener(this);

		// create the default output button and location
		defaultOutputButton = new Button(outputComposite, SWT.RADIO);
		defaultOutputButton.setText("Default location");
		defaultOutputButton.setSelection(true); // by default the default location is checked
		defaultOutputButton.addSelectionListener(this);
		defaultOutputLocationText = new Text(outputComposite, SWT.BORDER);
		// This field is never editable; it only shows the computed default, and setExtractEnabled
		// leaves it disabled.
		defaultOutputLocationText.setEnabled(false); // by default, defaultOutputLocationText is disabled
		GridData textDefaultData = new GridData(GridData.FILL_HORIZONTAL);
		textDefaultData.widthHint = 250;
		textDefaultData.horizontalSpan = 2;
		defaultOutputLocationText.setLayoutData(textDefaultData);

		// create the user specified my output button and location
		userOutputButton = new Button(outputComposite, SWT.RADIO);
		userOutputButton.setText("User location");
		userOutputButton.addSelectionListener(this);
		userOutputLocationText = new Text(outputComposite, SWT.BORDER);
		// A copy of inputLocationText's locationData, so both fields get the same width hint.
		userOutputLocationText.setLayoutData(GridDataFactory.copyData(locationData));
		userOutputLocationText.addModifyListener(this);

		// create an output browse button
		outputBrowseButton = new Button(outputComposite, SWT.PUSH);
		outputBrowseButton.setText("Browse...");
		outputBrowseButton.addSelectionListener(this);
		outputBrowseButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));


		// The OK button does not exist yet, so only the message is set here; create() runs the
		// full check.
		setErrorMessage("Must specify a location");

		return composite;
	}

	/**
	 * Updates the enable state of the buttons.
	 */
	void updateCompletionState() {
		// read the input location
		input = inputLocationText.getText().trim();
		// set the output location to null
		output = null;
		
		// check if input is to be cleaned
		isToBeCleaned = cleanButton.getSelection();

		// Checks run in order and each failure returns early, so only the first problem is
		// reported. Empty input disables the output controls as well as OK.
		if (input==null || input.isEmpty()) {
			setExtractEnabled(false);
			setErrorMessage("Must specify a location");
			setOKButtonEnabled(false);
			return;
		}

		// check if the input location exist
		File inputFile = new File(input);
		if (inputFile==null || !inputFile.exists()) {
			setErrorMessage(new StringBuilder("File '").append(input).append("' doesn't exist").toString());
			setOKButtonEnabled(false);
			setExtractEnabled(false);
			return;
		}

		// if the input location is a file which is not a .zip or .jar archive
		if (!inputFile.isDirectory() && !input.toLowerCase().endsWith(".zip") && !input.toLowerCase().endsWith(".jar")) {
			// message error
			setErrorMessage("Input location must be a directory or an archive file");
			setOKButtonEnabled(false);
			setExtractEnabled(false);
			return;
		}

		// A directory used as it is needs no extraction: the output is the input itself, shown in
		// the disabled default field.
		if (!isToBeCleaned && inputFile.isDirectory()) {
			// if input is already a directory to use we don't need output
			setErrorMessage(null);
			setOKButtonEnabled(true);
			defaultOutputLocationText.setText(input);
			output = input;
			setExtractEnabled(false);
			return;
		}

		// input has to be cleaned or extracted, so we need an output
		setExtractEnabled(true);
		
		// Cleaning a directory writes to a sibling, so "/apis" gets the default output
		// "/apis_clean". A user output equal to the input, ignoring case, is rejected.
		if (isToBeCleaned && inputFile.isDirectory()) {
			// if input is a directory and has to be cleaned, output can't be the same than input
			defaultOutputLocationText.setText(new StringBuilder(input).append("_clean").toString());
			if (userOutputButton.getSelection() && 
					(input.toLowerCase().equals(userOutputLocationText.getText().trim().toLowerCase()))) {
				// message error if it's user output location
				setErrorMessage("The input and output location can't be the same with clean option");
				setOKButtonEnabled(false);
				return;
			}
		} else if (inputFile.isFile()) {
			// if input is an archive file, the default output is named after the archive without its extension
			String defaultOutput = input.substring(0, input.lastIndexOf('.'));
			if (cleanButton.getSelection()) {
				defaultOutputLocationText.setText(new StringBuilder(defaultOutput).append("_clean").toString());
			} else {
				defaultOutputLocationText.setText(defaultOutput);
			}
		}

		// read the output location
		if (userOutputButton.getSelection()) {
			output = userOutputLocationText.getText().trim();
		} else {
			output = defaultOutputLocationText.getText().trim();
		}

		// test if output is null or empty
		if (output == null || output.isEmpty()) {
			// error message if output location is not set
			setErrorMessage("Must specify an output location");
			setOKButtonEnabled(false);
			return;
		}

		// check if output location already exist
		File outputFile = new File(output);
		// An existing output only raises a warning; OK stays enabled and the extraction overwrites
		// it.
		if (output != null && outputFile.exists()) {
			// warning message when the output is overwritten by the extraction
			setMessage("Ouput location already exist, it will be overwritten",
					IStatus.WARNING);
			setOKButtonEnabled(true);
			return;
		}

		setErrorMessage(null);
		setOKButtonEnabled(true);
	}

	/**
	 * Enables or disables the ok button.
	 */
	private void setOKButtonEnabled(boolean complete) {
		Button okButton = getButton(Dialog.OK);
		// The button is null while the button bar is not built yet, as during createDialogArea.
		if (okButton != null)
			okButton.setEnabled(complete);
	}

	/**
	 * Enables or disables the output location controls.
	 */
	private void setExtractEnabled(boolean enabled) {
		// The default location field is not touched here, so it always stays disabled.
		userOutputButton.setEnabled(enabled);
		outputBrowseButton.setEnabled(enabled);
		defaultOutputButton.setEnabled(enabled);
		userOutputLocationText.setEnabled(enabled);		
	}

	/**
	 * Updates the dialog, based on the given information.
	 */
	public void updateText(String newMessage, Image newImage) {

		// Update the image and text icon
		messageImageLabel.setImage(newImage);
		messageText.setText(newMessage);
		messageText.setToolTipText(newMessage);
	}
	
	/**
	 * Sets or clears the error message.
	 * 
	 * @param errorMessage the error message, or <code>null</code> to clear
	 */
	void setErrorMessage(String errorMessage) {
		setMessage(errorMessage, IStatus.ERROR);
	}
	
	/**
	 * Sets the message to be displayed.
	 *
	 * @param newMessage the message text, or <code>null</code> to clear
	 * @param newType the status severity of the message (OK, INFO, WARNING, ERROR)
	 */
	void setMessage(String newMessage, int newType) {
		Image newImage = null;
		// A null message clears both text and image. OK shows no image, and any other unknown type
		// is shown as an error.
		if (newMessage == null) {
			updateText("", null);
		} else {
			switch (newType) {
			case IStatus.OK:
				updateText(newMessage, newImage);
				break;
			case IStatus.INFO:
				updateText(newMessage, JFaceResources.getImage(DLG_IMG_MESSAGE_INFO));
				break;
			case IStatus.WARNING:
				updateText(newMessage, JFaceResources.getImage(DLG_IMG_MESSAGE_WARNING));
				break;
			default:
				updateText(newMessage, JFaceResources.getImage(DLG_IMG_MESSAGE_ERROR));
			}
		}
	}	

	/* (non-Javadoc)
	 * Method declared on ModifyListener
	 */
	public void modifyText(ModifyEvent e) {
		updateCompletionState();
	}

	/* (non-Javadoc)
	 * Method declared on SelectionListener.
	 */
	public void widgetSelected(SelectionEvent e) {
		// The sources are distinct widgets, so at most one branch runs even without else.
		if (e.getSource() == localBrowseButton) {
			browseInputDir();
		} if (e.getSource() == archiveBrowseButton) {
			browse();
		} if (e.getSource() == userOutputButton) {
			updateCompletionState();
		} if (e.getSource() == defaultOutputButton) {
			updateCompletionState();
		} if (e.getSource() == cleanButton) {
			updateCompletionState();
		} if (e.getSource() == outputBrowseButton) {
			browseOutputDir();
		} 
	}

	/* (non-Javadoc)
	 * Method declared on SelectionListener.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		// nothing to do
	}

	/**
	 * Browse an external APIs archive file
	 */
	protected void browse() {
		FileDialog dialog = new FileDialog(getShell(),SWT.OPEN);
		dialog.setText("Select an archive file");
		dialog.setFilterExtensions(new String[] { "*.jar; *.zip" });
		File currentFile = new File(inputLocationText.getText());
		// Walks up to the nearest existing ancestor to seed the dialog; if none exists the loop
		// ends at null and the dialog opens at its own default.
		while (currentFile != null) {
			if (currentFile.exists()) {
				dialog.setFileName(currentFile.toString());
				break;
			}
			currentFile = currentFile.getParentFile();
		}
		String filename = dialog.open();
		if (filename != null) {
			// setText fires modifyText, which reruns updateCompletionState.
			inputLocationText.setText(filename);
		}
	}

	/**
	 * Browse an input directory
	 */
	protected void browseInputDir() {
		DirectoryDialog dialog = new DirectoryDialog(getShell(),SWT.OPEN);
		dialog.setText("Select directory");
		File currentFile = new File(inputLocationText.getText());
		while (currentFile != null) {
			if (currentFile.exists()) {
				dialog.setFilterPath(currentFile.toString());
				break;
			}
			currentFile = currentFile.getParentFile();
		}
		String filename = dialog.open();
		if (filename != null) {
			inputLocationText.setText(filename);
		}
	}

	/**
	 * Browse a directory
	 */
	protected void browseOutputDir() {
		DirectoryDialog dialog = new DirectoryDialog(getShell(),SWT.OPEN);
		dialog.setText("Select directory");
		// The search starts from the input location, not from the current user output.
		File currentFile = new File(inputLocationText.getText());
		while (currentFile != null) {
			if (currentFile.exists()) {
				dialog.setFilterPath(currentFile.toString());
				break;
			}
			currentFile = currentFile.getParentFile();
		}
		String filename = dialog.open();
		if (filename != null) {
			// Programmatic setSelection fires no selection event, so both radios are set by hand.
			// They are set before setText, whose modify event then recomputes the state with the
			// user location chosen.
			userOutputButton.setSelection(true);
			defaultOutputButton.setSelection(false);
			userOutputLocationText.setText(filename);
		}
	}
}
