/*
 * Builds the single tab for running a Java Card script file: a path field with a Browse button, a
 * port number field, T=0/T=1 radio buttons and a link to the project's Java Card tool properties.
 * When the path changes, the workspace file's project is found and its stored port and protocol
 * are loaded into the tab. T=1 can be chosen only when that project's card profile reports tools
 * version 2.2.2 or later. performApply writes the path and project name to the configuration and
 * saves the port and protocol into the project's properties, so those two values live with the
 * project. isValid requires an existing workspace .script file and a card profile for the
 * configuration's project.
 */
package com.sylario.ndk.ojcf.launching.script;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;
import com.sylario.ndk.ojcf.launching.ActivatorLauncher;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SCRIPTFileTab extends AbstractLaunchConfigurationTab {

	/**
	 * Path as typed or chosen. It is stored under the script file attribute and resolved to a
	 * workspace file through OJCFCore.getIFile.
	 */
	private Text fileText;

	/**
	 * Port number, shown from and saved to the project property APDU_TOOL_CL_OPTIONS_p. Its text
	 * is not checked for being numeric.
	 */
	private Text portText;

	/**
	 * Last configuration seen by initializeFrom or performApply. The properties link, validation
	 * and renaming all use it to find the project.
	 */
	protected ILaunchConfiguration configuration;

	/**
	 * Only this button's selection is saved; T=1 is implied when it is unselected.
	 */
	private Button t0Button;

	private Button t1Button;

	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));
		createVerticalSpacer(comp, 3);
		createFileComponents(comp);
		createVerticalSpacer(comp, 3);
		createOptionComponents(comp);
		setControl(comp);
	}

	/**
	 * Two-column group holding the path field and the Browse button. Both editing and browsing
	 * reload the owning project's port and protocol settings.
	 */
	private void createFileComponents(Composite parent) {
		Font font = parent.getFont();
		Group fileGroup = new Group(parent, SWT.NONE);
		fileGroup.setText("Java Card Script File(*.script) :");
		fileGroup.setFont(font);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		mainLayout.marginHeight = 5;
		mainLayout.marginWidth = 5;
		fileGroup.setLayout(mainLayout);
		fileGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		fileText = new Text(fileGroup, SWT.SINGLE | SWT.BORDER);
		fileText.setFont(font);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 450;
		fileText.setLayoutData(gd);
		fileText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent evt) {
				try {
					// getIFile gives null for a path with no workspace file, and then the port and
					// protocol fields keep their values. A CoreException while reading the
					// properties is shown in an error dialog, but the dialog still revalidates.
					IFile file = OJCFCore.getIFile(fileText.getText());
					if (file != null) {
						IProject project = file.getProject();
						updateProjectPreferences(project);
					}
				} catch (CoreException e) {
					MessageDialog.openError(getShell(), "Error Get Project",
							e.getMessage());
				}
				updateLaunchConfigurationDialog();
			}
		});

		Button fileButton = createPushButton(fileGroup, "Browse...", null); //$NON-NLS-1$
		fileButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent evt) {
				// FileDialog.open returns null on cancel. That, like an empty result, is ignored.
				String filename = chooseFile();
				if ((filename != null) && (!filename.equals(""))) {
					// Setting the text also triggers the modify listener above, which performs the
					// same project lookup.
					fileText.setText(filename);
					try {
						IFile file = OJCFCore.getIFile(fileText.getText());
						if (file != null) {
							IProject project = file.getProject();
							updateProjectPreferences(project);
						}
					} catch (CoreException e) {
						MessageDialog.openError(getShell(),
								"Error Get Project", e.getMessage());
					}
					updateLaunchConfigurationDialog();
				}

			}
		});

	}

	/**
	 * One-column group that stacks a port row, a protocol row and the properties link.
	 */
	private void createOptionComponents(Composite parent) {
		Font font = parent.getFont();
		Group portGroup = new Group(parent, SWT.NONE);
		portGroup.setText("Option :");
		portGroup.setFont(font);
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 5;
		mainLayout.marginWidth = 5;
		portGroup.setLayout(mainLayout);
		portGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite portNumComp = new Composite(portGroup, SWT.NONE);
		portNumComp.setFont(font);
		GridLayout portNUMLayout = new GridLayout();
		portNUMLayout.numColumns = 2;
		portNUMLayout.marginHeight = 5;
		portNUMLayout.marginWidth = 5;
		portNumComp.setLayout(portNUMLayout);
		portNumComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label portLabel = new Label(portNumComp, SWT.NONE);
		portLabel.setText("Port Number: ");
		portLabel.setFont(font);

		portText = new Text(portNumComp, SWT.SINGLE | SWT.BORDER);
		portText.setFont(font);
		portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		portText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		// Protocol definition
		Composite protoComp = new Composite(portGroup, SWT.NONE);
		protoComp.setFont(font);
		GridLayout protoLayout = new GridLayout();
		protoLayout.numColumns = 3;
		protoLayout.marginHeight = 5;
		protoLayout.marginWidth = 5;
		protoComp.setLayout(protoLayout);
		protoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label protoLabel = new Label(protoComp, SWT.NONE);
		protoLabel.setText("Protocol: ");
		protoLabel.setFont(font);

		// Both radio buttons share one parent, so SWT keeps their selection mutually exclusive.
		t0Button = createRadioButton(protoComp, "T=0");
		t1Button = createRadioButton(protoComp, "T=1");

		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				updateLaunchConfigurationDialog();
			}
		};

		t0Button.addSelectionListener(selectionListener);
		t1Button.addSelectionListener(selectionListener);

		// Link to Java Card Tool Properties page
		final Link optionLink = new Link(portGroup, SWT.CENTER);
		optionLink.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		optionLink.setText("<a>Configure the Java Card™ Tool Properties</a>");
		optionLink.setVisible(true);
		optionLink.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent evt) {
				// Opens the properties page for the configuration's project, then reloads the port
				// and protocol so that changes made there appear in the tab. Nothing happens when
				// no project is found.
				if (evt.widget == optionLink) {
					try {
						IProject project = OJCFCore
								.getProject(configuration);
						if (project != null) {
							OJCFUI.showJavaCardToolProperty(project);
							updateProjectPreferences(project);
						}
					} catch (CoreException e) {
						MessageDialog.openError(getShell(),
								"Error Get Project", e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Returns the chosen path, or null on cancel. The filter shows only .script files.
	 */
	private String chooseFile() {
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		fileDialog.setFilterExtensions(new String[] { "*.script" }); //$NON-NLS-1$
		fileDialog.setText("Enter or Select a Java Card Script(.script) file name"); 
		return fileDialog.open();
	}

	public String getName() {
		return "Script";
	}

	public Image getImage() {
		return ActivatorLauncher.getImage("Icons/jcapplet_wiz_select_16.png");
	}

	/**
	 * Loads the file path, then resolves the project from the configuration, not from the path, to
	 * fill the port and protocol. A CoreException is printed, and the fields keep whatever was set
	 * before it.
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		this.configuration = configuration;
		try {
			String filepath = configuration.getAttribute(
					"EclipseOJCF.SCRIPT.file", "");
			fileText.setText(filepath);
			IProject project = OJCFCore.getProject(configuration);
			updateProjectPreferences(project);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a project, the port and T=0 flag come from its JCProperty; without one, port 9025 and
	 * T=0 are used. When the path ends in .script and resolves in the workspace, the configuration
	 * is renamed after the file unless its name already starts with it. For example, "test.script"
	 * renames "New_configuration" but keeps "test.script (1)".
	 */
	private void updateProjectPreferences(IProject project)
			throws CoreException {
		String portNumber;
		boolean protocolT0;
		if (project != null) {
			JCProperty projectProperty = new JCProperty(project);
			portNumber = projectProperty.getAPDU_TOOL_CL_OPTIONS_p();
			protocolT0 = projectProperty.isAPDU_TOOL_CL_OPTIONS_t0();

			String filePath = fileText.getText().trim();
			if (filePath.endsWith(".script")) {
				IFile file = OJCFCore.getIFile(filePath);
				ILaunchConfigurationDialog lcd = getLaunchConfigurationDialog();
				// A path outside the workspace has no file handle and leaves the name as it is.
				if (configuration != null && file != null) {
					String name = configuration.getName();
					if (!name.startsWith(file.getName())) {
						lcd.setName(lcd.generateName(file.getName()));
					}
				}
			}

		} else {
			portNumber = "9025";
			protocolT0 = true;
		}
		portText.setText(portNumber);
		// The stored protocol goes through checkProtocol, which overrides it when T=1 is
		// unavailable.
		checkProtocol(project, protocolT0);
	}

	/**
	 * When the project supports T=1, both buttons are enabled and exactly one is selected from
	 * protocolT0. Otherwise both are disabled and T=0 is forced, so a stored T=1 preference shows
	 * as T=0.
	 */
	private void checkProtocol(IProject project, boolean protocolT0) {

		if (isT1Capable(project)) {
			// display choice
			t0Button.setEnabled(true);
			t0Button.setSelection(protocolT0);

			t1Button.setEnabled(true);
			t1Button.setSelection(!protocolT0);
		} else {
			// disable choice
			t0Button.setEnabled(false);
			t0Button.setSelection(true);

			t1Button.setEnabled(false);
			t1Button.setSelection(false);
		}
	}

	/**
	 * True only for a non-null project whose card profile reports a tools version of at least
	 * JC_VERSION_2_2_2. A missing profile counts as version 0 and so gives false.
	 */
	private boolean isT1Capable(IProject project) {

		if (project != null) {

			CardProfile cardProfile = OJCFCore.getCardProfile(project, false);

			int jcdkVersion = 0;
			if (cardProfile != null) {
				jcdkVersion = cardProfile.getJavaCardToolsVersion();
			}

			// T=1 protocol is supported starting with 222 version
			if (jcdkVersion >= CardProfile.JC_VERSION_2_2_2) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Writes the path as typed, plus the owning project's name. The project name is empty when the
	 * path is not a workspace file.
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		this.configuration = configuration;
		configuration.setAttribute(
				"EclipseOJCF.SCRIPT.file", fileText.getText());

		IFile file = OJCFCore.getIFile(fileText.getText());

		if (file != null) {
			configuration.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, file
							.getProject().getName());

		} else {
			configuration.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					""); //$NON-NLS-1$
		}

		// Store port number and protocol in project properties
		try {
			// The project is looked up from the working copy after its attributes were set above.
			IProject project = OJCFCore.getProject(configuration);
			if (project != null) {
				JCProperty projectProperty = new JCProperty(project);
				IPreferenceStore store = projectProperty.getStore();

				// Port and protocol go to the project's preference store and are saved there, so
				// the next load for that project reads these values. A save failure is shown in an
				// error dialog.
				store.setValue(
						"APDU_TOOL_CL_OPTIONS_p", portText.getText());
				store.setValue(
						"APDU_TOOL_CL_OPTIONS_t0", t0Button.getSelection());
				projectProperty.save();
			}
		} catch (CoreException | IOException e) {
			MessageDialog.openError(getShell(), "Error Get Project",
					e.getMessage());
		}
	}

	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Checks run in order: non-empty path, existing workspace file, .script extension, then a
		// card profile for the configuration's project. The first failure sets its message and
		// returns false.
		String filepath = fileText.getText().trim();

		if (filepath.isEmpty()) {
			setErrorMessage("A Java Card Script(.script) file is required for the configuration");
			return false;
		}
		IFile file = OJCFCore.getIFile(filepath);
		// Existence is tested before the extension, so a missing file with the wrong extension
		// reports "does not exist".
		if (file == null || !file.exists()) {
			setErrorMessage(new StringBuilder("File '").append(filepath)
					.append("' does not exist.").toString());
			return false;
		} else {
			if (!filepath.endsWith(".script")) {
				setErrorMessage(new StringBuilder("File '").append(filepath)
						.append("' is not a Java Card Script(.script) file.")
						.toString());
				return false;
			}
		}

		try {
			// The project comes from the stored configuration field, not from launchConfig.
			IProject project = OJCFCore.getProject(configuration);
			CardProfile cardProfile = OJCFCore.getCardProfile(project, false);
			if (cardProfile == null) {
				setErrorMessage("Java Card™ Profile Error : Please go to Java Card property and select a valid CardProfile.");
				return false;
			}
		} catch (CoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	/**
	 * Only the script path is reset; the project name is set later by performApply.
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(
				"EclipseOJCF.SCRIPT.file", "");
	}

}
