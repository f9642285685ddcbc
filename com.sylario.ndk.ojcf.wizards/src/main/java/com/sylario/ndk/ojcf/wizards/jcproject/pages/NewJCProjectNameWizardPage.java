/*
 * Builds the first wizard page, where the user types a project name and picks a Java Card profile.
 * Each text edit and each combo selection re-runs validatePage, which only copies the name into
 * the projectName field once every check passes. Combo items show profile names, and the matching
 * profile IDs are stored as widget data keyed by those names. createJavacardProject then uses the
 * stored name and profileID to create, or reuse, the workspace project with its natures, src
 * folder and classpath. It keeps the result in createdJCProject for the wizard and the settings
 * page.
 */
package com.sylario.ndk.ojcf.wizards.jcproject.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.ui.CardProfileDetailsComposite;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class is responsible of creating a Java Card project page, set the JC project name and select the JC profile ID.
 * 
 */
public class NewJCProjectNameWizardPage extends WizardPage {

	/**
	 * Project name
	 */
	private Text projectNameText;

	/**
	 * Project profile ID
	 */
	private Combo profileIDCombo;

	/**
	 * Project
	 */
	private IJavaProject createdJCProject;

	/**
	 * Project name
	 */
	private String projectName;

	/**
	 * Project profile ID
	 */
	private String profileID;

	/**
	 * Default constructor.
	 */
	public NewJCProjectNameWizardPage() {

		// The class name serves as the page name.
		super(NewJCProjectNameWizardPage.class.getName());
		setTitle("Create a Java Card\u2122 Project");
		setDescription("Create a Java Card\u2122 project in the workspace.");

	}

	public void createControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 10;
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		// project container
		Composite projectContainer = new Composite(container, SWT.NONE);
		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = 2;
		projectContainer.setLayout(projectLayout);
		projectContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// project name
		Label label = new Label(projectContainer, SWT.NONE);
		label.setText("Project name:");
		label.setToolTipText("set a project name");
		projectNameText = new Text(projectContainer, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		projectNameText.setLayoutData(gd);
		// Validation runs on every keystroke, so the error message and completion state track the
		// text as it is typed.
		projectNameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				validatePage();

			}

		});
		projectNameText.setToolTipText("set a project name");

		// profile ID
		Label profileNameLabel = new Label(projectContainer, SWT.NONE);
		profileNameLabel.setText("JavaCard\u2122 Profile:");
		profileNameLabel.setToolTipText("Select the JavaCard\u2122 profile");
		// Read-only, so the combo text can only be one of the added profile names or empty.
		profileIDCombo = new Combo(projectContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		profileIDCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		profileIDCombo.setToolTipText("Select the JavaCard\u2122 profile");
		final CardProfileManager cpm = OJCFCore.getCardProfileManager(true);
		// Profiles are listed in the order the manager returns the valid IDs.
		for (String id : cpm.getValidProfileIDs()) {
			try {
				CardProfile tempProfile = cpm.getCardProfile(id);
				profileIDCombo.add(tempProfile.getName());
				// The ID is stored under the display name, so two profiles with the same name both
				// map to whichever ID was stored last.
				profileIDCombo.setData(tempProfile.getName(), id);
			} catch (CoreException e) {
				// A profile that fails to load is left out of the combo.
				e.printStackTrace();
			}
		}
		// profile details
		final CardProfileDetailsComposite detailsComposite = new CardProfileDetailsComposite(container, SWT.NONE);
		profileIDCombo.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent event) {
				if (event.getSource() == profileIDCombo) {
					updatePage();
				}
			}

			public void widgetSelected(SelectionEvent event) {
				if (event.getSource() == profileIDCombo) {
					updatePage();
				}
			}

			private void updatePage() {
				int index = profileIDCombo.getSelectionIndex();
				// The selected item's text is mapped back to its profile ID.
				profileID = (String) profileIDCombo.getData(profileIDCombo.getItem(index));
				CardProfile cpTemp;
				try {
					cpTemp = cpm.getCardProfile(profileID);
					detailsComposite.setCardProfile(cpTemp);
					// Re-validates because the profile text has just changed.
					validatePage();
				} catch (CoreException e) {
					e.printStackTrace();
				}

			}

		});
		setControl(container);
		projectNameText.setFocus();
		// The page starts incomplete until validatePage passes.
		setPageComplete(false);

	}

	/**
	 * @return the project Name
	 */
	public String getProjectName() {
		// Reads the live text, which can differ from the projectName field saved by updateBean.
		return projectNameText.getText();
	}

	/**
	 * @param projectName
	 *            the project name to set
	 */
	public void setProjectName(String projectName) {
		projectNameText.setText(projectName);
	}

	/**
	 * @return the displayed profile name; the id is returned by getProfileID
	 */
	public String getProfileName() {
		return profileIDCombo.getText();
	}

	/**
	 * @param profileName
	 *            the profile name to show
	 */
	public void setProfileName(String profileName) {
		profileIDCombo.setText(profileName);
	}

	public String getProfileID() {
		// Null until a profile is picked in the combo or set through setProfileID.
		return this.profileID;
	}

	/**
	 * Updates only the field, not the combo.
	 */
	public void setProfileID(String profileID) {
		this.profileID = profileID;
	}

	/**
	 * Validation of various attributes and other elements of this wizard page.
	 */
	private void validatePage() {
		String projectName = projectNameText.getText();
		String profileName = profileIDCombo.getText();

		setErrorMessage(null);
		// Each run starts from a clean state, so a stale error or completion flag never survives a
		// change.
		setPageComplete(false);

		// Each character must be a Java identifier part: "my_app1" passes, while "my-app" stops at
		// "-". An empty name skips this loop.
		for (int i = 0; i < projectName.length(); i++) {
			if (!Character.isJavaIdentifierPart(projectName.charAt(i))) {
				setErrorMessage("\"" + projectName.charAt(i) + "\" is not allowed in the name of the project.");
				return;
			}
		}
		if (projectName != null && !projectName.equals("")) {
			IProject iProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if (iProject.exists()) {
				setErrorMessage("A project with this name already exists.");
				return;
			}
			// dir should not exists
			IFile projectDir = OJCFCore.getIFile(File.separator + projectName);
			if (projectDir != null && projectDir.exists()) {
				setErrorMessage("A directory with this name already exists in the workspace.");
				return;
			}
			if (profileName != null && !(profileName.equals(""))) {
				setPageComplete(true);
				// updateBean runs only on full success, so projectName keeps the last valid name.
				updateBean();
			} else {
				setErrorMessage("Please select a Profile.");
				return;
			}

		} else {
			setErrorMessage("A project is empty.");
			// Reached for an empty name.
			return;
		}

	}

	/**
	 * Creates the project and adds to the workspace.
	 * 
	 * @param monitor
	 *            a progress monitor for created the project and adding to the
	 *            workspace
	 * @return the created Java Card project
	 * @throws CoreException
	 *             thrown when an error occurs
	 */
	public IJavaProject createJavacardProject(IProgressMonitor monitor) throws CoreException {

		// Get a project handle
		IProject iProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// An existing project with this name is reused rather than recreated.
		if (!iProject.exists()) {
			iProject.create(monitor);
		}
		iProject.open(monitor);
		// The src folder is created only when missing.
		IFolder srcFolder = iProject.getFolder(new Path("/src"));
		if (!srcFolder.exists()) {
			srcFolder.create(true, true, monitor);
		}
		IProjectDescription iProjectDescription = iProject.getDescription();
		// The nature list is replaced with exactly the Java nature and the Java Card nature.
		iProjectDescription.setNatureIds(new String[] { JavaCore.NATURE_ID,
				"com.sylario.ndk.ojcf.core.javacardNature" });
		iProject.setDescription(iProjectDescription, monitor);
		createdJCProject = JavaCore.create(iProject);
		// The profile is recorded before the classpath is set; it stays null if none was chosen.
		OJCFCore.setProfileID(createdJCProject, getProfileID());
		IClasspathEntry[] classpathEntries = new IClasspathEntry[2];
		// For a project named "Wallet" this gives the source path "/Wallet/src".
		classpathEntries[0] = JavaCore.newSourceEntry(new Path("/" + createdJCProject.getElementName() + "/src"));
		// The second entry is a classpath container whose path is "Java Card Libraries".
		classpathEntries[1] = JavaCore.newContainerEntry(new Path("Java Card Libraries"));
		createdJCProject.setRawClasspath(classpathEntries, null);
		createdJCProject.save(null, true);
		return createdJCProject;
	}

	/**
	 * Now values are valid then we set this bean values
	 */
	private void updateBean() {
		projectName = projectNameText.getText();
	}

	/**
	 * @return created JC project
	 */
	public IJavaProject getCreatedJCProject() {
		// Null until createJavacardProject has run.
		return createdJCProject;
	}

}
