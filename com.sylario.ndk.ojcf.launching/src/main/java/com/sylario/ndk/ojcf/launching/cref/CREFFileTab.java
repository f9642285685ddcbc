/*
 * Provides an Eclipse launch configuration tab where the user picks a virtual Java Card (.vjc)
 * file and sets the CREF port number and transmission protocol. The file path is stored in the
 * launch configuration, but port and protocol are read from and written to the owning project's
 * JCProperty store. Typing or browsing a path resolves the workspace file, reloads port and
 * protocol from its project and may rename the configuration after the file. initializeFrom fills
 * the widgets, performApply saves to both places, and isValid checks the path and the project's
 * card profile.
 */
package com.sylario.ndk.ojcf.launching.cref;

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

public class CREFFileTab extends AbstractLaunchConfigurationTab {
	private Text fileText;
	private Text portText;
	/**
	 * Last configuration handed to initializeFrom or performApply; the option link, the rename
	 * check and isValid use it to look up the project.
	 */
	private ILaunchConfiguration configuration;
	/**
	 * Radio buttons for the three protocols; updateProtocolSelectionButtons and
	 * getProtocolSelection map them to the strings "-t0", "-t1" and "-tdual".
	 */
	private Button t0Button, t1Button, tdualButton;

	@Override
	public void createControl(Composite parent) {
		// One big vertical group
		final Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		comp.setLayoutData(new GridData(GridData.FILL_BOTH));

		createVerticalSpacer(comp, 3);
		createFileComponents(comp);

		createVerticalSpacer(comp, 3);
		createOptionComponents(comp);

		setControl(comp);
	}

	/**
	 * Creates all widgets used to choose the virtual Java Card file.
	 */
	private void createFileComponents(Composite parent) {
		Font font = parent.getFont();

		Group fileGroup = new Group(parent, SWT.NONE);
		fileGroup.setText("Virtual Java Card File(*.vjc) :");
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
		// SWT also fires this on programmatic setText, including the calls in initializeFrom and
		// the Browse handler, so project preferences reload there too. A path that yields no
		// workspace file leaves port and protocol unchanged.
		fileText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent evt) {
				try {
					IFile file = OJCFCore.getIFile(fileText.getText());
					if (file != null) {
						IProject project = file.getProject();
						updateProjectPreferences(project);
					}
				} catch(CoreException e) {
					MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
				}
				
				updateLaunchConfigurationDialog();
			}
		});

		Button fileButton = createPushButton(fileGroup, "Browse...", null);
		// FileDialog.open returns null on cancel, so a cancelled or empty choice changes nothing.
		fileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String filename = chooseFile();
				if (filename != null && !filename.equals("")) {
					// This setText already triggers the modify listener above, so the lookup below
					// repeats that preference reload.
					fileText.setText(filename);
					try {
						IFile file = OJCFCore.getIFile(fileText.getText());
						if (file != null) {
							IProject project = file.getProject();
							updateProjectPreferences(project);
						}
					} catch(CoreException e) {
						MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
					}
					updateLaunchConfigurationDialog();
				}
			}
		});
	}
	
	
	/**
	 * Creates all widgets used to set the options of CREF.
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

		// Sub composite for port number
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
		// Only refreshes the dialog so the change can be applied; the port text itself is not
		// checked here or in isValid.
		portText.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		// Sub composite for protocol
		Composite protoComp = new Composite(portGroup, SWT.NONE);
		protoComp.setFont(font);

		GridLayout protoLayout = new GridLayout();
		// Four columns keep the label and the three radio buttons on one row.
		protoLayout.numColumns = 4;
		protoLayout.marginHeight = 5;
		protoLayout.marginWidth = 5;
		protoComp.setLayout(protoLayout);
		protoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label protoLabel = new Label(protoComp, SWT.NONE);
		protoLabel.setText("Protocol: ");
		protoLabel.setFont(font);
		
		t0Button = createRadioButton(protoComp, "T=0");
		t1Button = createRadioButton(protoComp, "T=1");
		tdualButton = createRadioButton(protoComp, "T=1 and T=CL");
		
		// One listener is shared by all three radio buttons.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				updateLaunchConfigurationDialog();
			}
		};
		
		t0Button.addSelectionListener(selectionListener);
		t1Button.addSelectionListener(selectionListener);
		tdualButton.addSelectionListener(selectionListener);
		
		// Java Card Properties Link
		final Link optionLink = new Link(portGroup, SWT.CENTER);
		optionLink.setText("<a>Configure the Java Card\u2122 Tool Properties</a>");
		optionLink.setVisible(true);
		optionLink.setFont(font);
		optionLink.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		optionLink.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Reloads port and protocol after the property page closes, since they may have
				// been changed there.
				if(evt.widget == optionLink) {
					try {
						IProject project = OJCFCore.getProject(configuration);
						if (project != null) {
							OJCFUI.showJavaCardToolProperty(project);
							updateProjectPreferences(project);
						}
					} catch(CoreException e) {
						MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
					}
				}
			}
		});
	}
	
	/**
	 * Shows a dialog to select the virtual Java Card file.
	 */
	private String chooseFile() {
		// Returns the chosen absolute path, or null when the user cancels; the filter lists only
		// *.vjc files.
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);

		fileDialog.setFilterExtensions(new String[] {"*.vjc"});
		fileDialog.setText("Enter or Select a virtual Java Card (.vjc) file name");

		return fileDialog.open();
	}

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
	 */
	public String getName() {
		return "Emulation";
	}
	
	@Override
	public Image getImage() {
		return ActivatorLauncher.getImage("Icons/jcapplet_wiz_select_16.png");
	}

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab
	 *      #initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeFrom(ILaunchConfiguration configuration) {
		this.configuration = configuration;
		try {
			// An empty string is used when the attribute is absent, for example on a configuration
			// never applied.
			String filepath = configuration.getAttribute("EclipseOJCF.CREF.file", "");
			fileText.setText(filepath);
			// The project comes from the configuration, not from the file path; a null project
			// falls back to the defaults in updateProjectPreferences.
			IProject project = OJCFCore.getProject(configuration);
			updateProjectPreferences(project);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads port and protocol from the project's JCProperty, or uses "9025" and "-t0" when project
	 * is null, then refreshes the radio buttons. For a .vjc path in the workspace it also renames
	 * the configuration. Example: with file Wallet.vjc and configuration "New_configuration", the
	 * name does not start with "Wallet.vjc", so lcd.generateName gives a unique name based on
	 * "Wallet.vjc". A configuration already named "Wallet.vjc (1)" keeps its name.
	 */
	private void updateProjectPreferences(IProject project) throws CoreException {
		String portNumber;
		String protocol;
		if(project != null) {
			JCProperty projectProperty = new JCProperty(project);
			portNumber = projectProperty.getCREF_CL_OPTIONS_p();
			protocol = projectProperty.getCREF_CL_OPTIONS_protocol();
			String filePath = fileText.getText().trim();
			IFile file = OJCFCore.getIFile(filePath);
			// Renaming happens only for paths ending in .vjc, so a half-typed path does not rename
			// the configuration.
			if(filePath.endsWith(".vjc")) {
				ILaunchConfigurationDialog lcd = getLaunchConfigurationDialog();
				// A path outside the workspace has no file handle and leaves the name as it is.
				if (configuration != null && file != null) {
		            String name = configuration.getName();
		            if(!name.startsWith(file.getName())) { // Update config name to match the file name
		            	lcd.setName(lcd.generateName(file.getName()));
		            }
		        }
			}
		} else {
			portNumber = "9025";
			protocol = "-t0";
		}
		// An unknown protocol string leaves the current radio selection as it is.
		portText.setText(portNumber);
		updateProtocolSelectionButtons(protocol);
		updateProtocolEnablementButtons(project);
	}

	/**
	 * All three buttons are enabled or disabled together; when disabled, the stored protocol is
	 * shown but cannot be changed.
	 */
	private void updateProtocolEnablementButtons(IProject project) {
		if(isT1Capable(project)) {
			t0Button.setEnabled(true);
			t1Button.setEnabled(true);
			tdualButton.setEnabled(true);
		} else {
			t0Button.setEnabled(false);
			t1Button.setEnabled(false);
			tdualButton.setEnabled(false);
		}
	}
	
	/**
	 * True only for a non-null project whose card profile exists, passes
	 * compareJavaCardToolsVersion("3") and is not the connected edition; every other case returns
	 * false.
	 */
	private boolean isT1Capable(IProject project) {
		if(project != null) {
			CardProfile cardProfile = OJCFCore.getCardProfile(project, false);
			if(cardProfile != null) {				
				if(cardProfile.compareJavaCardToolsVersion("3") 
						&& !cardProfile.isConnectedEdition()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Each check compares exactly, so a string matching none of the three leaves the selection
	 * untouched; protocol must not be null.
	 */
	private void updateProtocolSelectionButtons(String protocol) {
		if (protocol.equals("-t0")) {
			t0Button.setSelection(true);
			t1Button.setSelection(false);
			tdualButton.setSelection(false);
		}
		if (protocol.equals("-t1")) {
			t0Button.setSelection(false);
			t1Button.setSelection(true);
			tdualButton.setSelection(false);
		}
		if (protocol.equals("-tdual")) {
			t0Button.setSelection(false);
			t1Button.setSelection(false);
			tdualButton.setSelection(true);
		}
	}

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab
	 *      #performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// Keeps the working copy so that later lookups through the field see the applied
		// configuration.
		this.configuration = configuration;
		// Save attributes
		String filepath = fileText.getText();
		configuration.setAttribute("EclipseOJCF.CREF.file",
				filepath);
		IFile file = OJCFCore.getIFile(fileText.getText());
		// A path outside the workspace has no IFile, so the project name attribute is cleared to
		// an empty string.
		if (file != null) {
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, file.getProject().getName());
		} else {
			configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		}
		//Save preference to the project properties
		try {
			// Port and protocol go to the project store rather than the configuration, so every
			// configuration resolving to this project reads the same values back in
			// updateProjectPreferences.
			IProject project = OJCFCore.getProject(configuration);
			if(project != null) {
				JCProperty projectProperty = new JCProperty(project);
				IPreferenceStore store = projectProperty.getStore();
				store.setValue("CREF_CL_OPTIONS_p", portText.getText());
				store.setValue("CREF_CL_OPTIONS_protocol", getProtocolSelection());
				// save can throw IOException, which is reported in the same error dialog as a
				// failed project lookup.
				projectProperty.save();
			}
		} catch(CoreException | IOException e) {
			MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
		}
	}

	/**
	 * Falls back to "-t0" whenever neither T=1 nor the dual button is selected, including when no
	 * button is selected at all.
	 */
	private String getProtocolSelection() {
		if(t1Button.getSelection()) {
			return "-t1";
		} else if(tdualButton.getSelection()) {
			return "-tdual";
		} else {
			return "-t0";
		}
	}
	
	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab
	 *      #isValid(org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public boolean isValid(ILaunchConfiguration launchConfig) {
		// Must have a .vjc file
		String filepath = fileText.getText().trim();

		if (filepath.isEmpty()) {
			setErrorMessage("A virtual Java Card (.vjc) file is required for the configuration");
			return false;
		}

		if (!filepath.endsWith(".vjc")) {
			setErrorMessage("File '" + filepath
					+ "' is not a virtual Java Card (.vjc) file.");
			return false;
		}
		
		try {
			// Uses the configuration field, not the launchConfig argument, to find the project.
			IProject project = OJCFCore.getProject(configuration);
			CardProfile cardProfile = OJCFCore.getCardProfile(project, false);
			if(cardProfile == null) {
				setErrorMessage("Java Card\u2122 Profile Error : Please go to Java Card property and select a valid CardProfile.");
				return false;
			} else {
				// A connected edition profile is rejected even when a .vjc file is set.
				if(cardProfile.isConnectedEdition()) {
					setErrorMessage("Java Card\u2122 Profile Error : CREF is not compatible with this Java Card\u2122 version.");
					return false;
				}
			}
		} catch(CoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		
		// Clears any earlier error so the dialog can enable Apply and Run.
		setErrorMessage(null);
		return true;
	}

	/**
	 * @see org.eclipse.debug.ui.ILaunchConfigurationTab
	 *      #setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
	 */
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Only the file attribute gets a default; port and protocol come from the project store.
		configuration.setAttribute("EclipseOJCF.CREF.file", "");
	}
}
