/*
 * Builds an Eclipse launch-configuration tab with two text fields, a project name and a Java Card
 * applet type name, each with a button that opens a chooser dialog. Typing in either field, or
 * picking from a dialog, may rename the configuration after the applet's simple type name and asks
 * the dialog to refresh, which re-runs isValid. initializeFrom fills the fields from the
 * project-name and main-type attributes, and performApply writes them back. Both keep the
 * configuration they were given in a field that the renaming check reads. The project is resolved
 * from the project text on every call, so that field alone decides which project is meant.
 */
package com.sylario.ndk.ojcf.launching.jcwde;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.ui.JCAppletSelectionDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaLaunchTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Main tab for the JavaCard launch configuration.
 */
public class JavaCardMainTab extends JavaLaunchTab {

    /**
     * Holds the workspace project name. getJavaProject reads and trims it on every call, so it is
     * the only record of the chosen project.
     */
    private Text projectText;

    /**
     * Holds the fully qualified applet type name, stored as the main type name attribute and
     * resolved with findType.
     */
    private Text appletText;

    /**
     * Last configuration passed to initializeFrom or performApply. It stays null until one of them
     * runs, and while it is null the rename step is skipped.
     */
    private ILaunchConfiguration configuration;

    /**
     * Stacks the project group above the applet group, with small spacers between them. setControl
     * must receive the outer composite for the dialog to show the tab.
     */
    public void createControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(GridData.FILL_BOTH));
        createVerticalSpacer(comp, 3);
        createProjectComponents(comp);
        createVerticalSpacer(comp, 3);
        createExecutableComponents(comp);
        setControl(comp);
    }

    /**
     * Two-column group: the text field fills the first column and the Browse button sits in the
     * second. A widthHint of 450 sets the preferred width of the field.
     */
    private void createProjectComponents(Composite parent) {
        Font font = parent.getFont();
        Group projectGroup = new Group(parent, SWT.NONE);
        projectGroup.setText("Project:");
        projectGroup.setFont(font);
        GridLayout mainLayout = new GridLayout();
        mainLayout.numColumns = 2;
        mainLayout.marginHeight = 5;
        mainLayout.marginWidth = 5;
        projectGroup.setLayout(mainLayout);
        projectGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        projectText = new Text(projectGroup, SWT.SINGLE | SWT.BORDER);
        projectText.setFont(font);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 450;
        projectText.setLayoutData(gd);
        // Each keystroke re-derives the configuration name and refreshes the dialog, which re-runs
        // isValid.
        projectText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent evt) {
                updateConfigurationName();
                updateLaunchConfigurationDialog();
            }
        });

        Button projectButton = createPushButton(projectGroup, "Browse...", null); //$NON-NLS-1$
        projectButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                // chooseJavaProject returns null when the user cancels, and then the field is left
                // unchanged.
                IJavaProject project = JavaCardMainTab.this.chooseJavaProject();
                if (project != null) {
                    String projectName = project.getElementName();
                    projectText.setText(projectName);

                    updateConfigurationName();
                    updateLaunchConfigurationDialog();
                }
            }
        });
    }

    /**
     * Uses the same two-column layout as the project group, with a Search button that opens an
     * applet chooser.
     */
    private void createExecutableComponents(Composite parent) {
        Font font = parent.getFont();
        Group group = new Group(parent, SWT.NONE);
        group.setText("Java Card Applet:");
        group.setFont(font);
        GridLayout mainLayout = new GridLayout();
        mainLayout.numColumns = 2;
        mainLayout.marginHeight = 5;
        mainLayout.marginWidth = 5;
        group.setLayout(mainLayout);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        appletText = new Text(group, SWT.SINGLE | SWT.BORDER);
        appletText.setFont(font);
        appletText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        appletText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent evt) {
                updateConfigurationName();
                updateLaunchConfigurationDialog();
            }
        });

        Button searchButton = createPushButton(group, "Search...", null); //$NON-NLS-1$
        searchButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                JavaCardMainTab.this.handleSearchButtonSelected();
            }
        });
    }

    /**
     * Resolves the applet text against the current project. Nothing happens if the project field
     * is blank or names a project that does not exist. A JavaModelException from the lookup is
     * dropped, so typing never raises an error.
     */
    private void updateConfigurationName() {
        try {
            IJavaProject project = getJavaProject();
            String appletName = appletText.getText();
            if ((project != null) && project.exists()) {
                IType type = project.findType(appletName);
                updateConfigurationName(type);
            }
        } catch (JavaModelException ignore) {
        }
    }

    /**
     * Renames only when the current name does not already start with the type's simple name. For
     * example, a configuration named "New_configuration" with type com.x.Wallet becomes
     * generateName("Wallet"), while "Wallet (2)" is kept. A null type, which findType gives for an
     * unknown name, leaves the name alone.
     */
    private void updateConfigurationName(IType type) {
        if (type != null) {
            ILaunchConfigurationDialog lcd = getLaunchConfigurationDialog();
            if (configuration != null) {
                String name = configuration.getName();
                if (!name.startsWith(type.getElementName())) {
                    lcd.setName(lcd.generateName(type.getElementName()));
                }
            }
        }
    }

    /**
     * Falls back to the project chooser when the field names no existing project, and writes the
     * chosen project into the field. It then lets the user pick an applet compilation unit within
     * that project. Cancelling either dialog leaves the applet field unchanged.
     */
    protected void handleSearchButtonSelected() {
        try {
            IJavaProject javaProject = getJavaProject();
            if ((javaProject == null) || !javaProject.exists()) {
                javaProject = chooseJavaProject();
            }
            if (javaProject != null) {
                String projectName = javaProject.getElementName();
                // Setting the text fires the modify listener, so the dialog revalidates before the
                // applet dialog opens.
                projectText.setText(projectName);

                // selection dialog to select a Java Card applet.
                SelectionDialog dialog = new JCAppletSelectionDialog(getShell(), javaProject);
                if (dialog.open() == Window.OK) {
                    Object[] results = dialog.getResult();
                    if ((results != null) && (results.length > 0)) {
                        // Only the first selected result is used. The cast relies on the dialog
                        // returning compilation units.
                        ICompilationUnit compilationUnit = (ICompilationUnit) results[0];
                        // findPrimaryType gives the type whose name matches the file name. A unit
                        // without one is ignored and both fields stay as they were.
                        IType type = compilationUnit.findPrimaryType();
                        if (type != null) {
                            appletText.setText(type.getFullyQualifiedName());

                            // update the project name, in case a different project has been selected.
                            javaProject = type.getJavaProject();
                            projectText.setText(javaProject.getElementName());

                            updateConfigurationName(type);
                            updateLaunchConfigurationDialog();
                        }
                    }
                }
            }
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists every Java project in the workspace and preselects the one named in the field, if any.
     * Returns null on cancel. If listing fails, the trace is printed and the dialog opens without
     * elements.
     */
    private IJavaProject chooseJavaProject() {
        IJavaProject project = null;
        ILabelProvider labelProvider = new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), labelProvider);
        dialog.setTitle("Project Selection");
        dialog.setMessage("Select a project from the list");
        try {
            IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            dialog.setElements(JavaCore.create(root).getJavaProjects());
        } catch (JavaModelException jme) {
            jme.printStackTrace();
        }
        // set initial selection
        IJavaProject javaProject = getJavaProject();
        // getJavaProject returns a handle even for a name that does not exist, so the preselection
        // may match nothing in the list.
        if (javaProject != null) {
            dialog.setInitialSelections(new Object[] { javaProject });
        }

        if (dialog.open() == Window.OK) {
            project = (IJavaProject) dialog.getFirstResult();
        }
        return project;
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        return "Cardlet";
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getImage()
     */
    public Image getImage() {
        // Borrows the icon of the standard Java main tab by creating a throwaway instance of it.
        return new JavaMainTab().getImage();
    }

    /**
     * Returns a Java project handle for the trimmed field text, or null when the text is blank.
     * The handle is not checked for existence, so callers test exists() themselves.
     */
    protected IJavaProject getJavaProject() {
        IJavaProject javaProject = null;
        String projectName = projectText.getText().trim();
        if (projectName.length() > 0) {
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
            javaProject = JavaCore.create(project);
        }
        return javaProject;
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
        // Stored before the attributes are read, so later renames compare against this
        // configuration's name.
        this.configuration = configuration;
        try {
            // A missing attribute falls back to the empty string, which leaves that field blank.
            String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
            projectText.setText(projectName);

            String appletName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""); //$NON-NLS-1$
            appletText.setText(appletName);
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        // The untrimmed text is written, so spaces around the project name are kept in the
        // attribute even though validation trims them.
        this.configuration = configuration;

        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, projectText.getText());
        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, appletText.getText());
    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#isValid(ILaunchConfiguration)
     */
    public boolean isValid(ILaunchConfiguration launchConfig) {

        // Checks run in order and stop at the first failure: blank project, missing project, no
        // Java Card nature, no card profile, empty applet name, unknown type, and type not a Java
        // Card applet. Only the case where all of them pass clears the message and returns true.
        if (projectText.getText().trim().isEmpty()) {
            setErrorMessage("Project name can not be empty.");
            return false;
        }

        IJavaProject project = getJavaProject();
        String appletName = appletText.getText();

        // A non-null handle whose project does not exist falls through to the "does not exist"
        // message at the end.
        if ((project != null) && project.exists()) {
            try {
                if (project.getProject().isNatureEnabled("com.sylario.ndk.ojcf.core.javacardNature")) {

                    // A null profile means the project has no usable card profile selected, and
                    // the configuration is rejected.
                    CardProfile cardProfile = OJCFCore.getCardProfile(project.getProject(), false);
                    if (cardProfile == null) {
                        setErrorMessage("Java Card™ Profile Error : Please go to Java Card property and select a valid CardProfile.");
                        return false;
                    }

                    if (!appletName.isEmpty()) {
                        IType type = project.findType(appletName);

                        if (type != null) {
                            // For a type that comes from a class file, getCompilationUnit returns
                            // null, and that null is what isJavacardApplet receives.
                            if (OJCFCore.isJavacardApplet(type.getCompilationUnit())) {
                                setErrorMessage(null);
                                return true;
                            }
                            setErrorMessage("Applet name is not Java Card™ Applet.");
                            return false;
                        }
                        setErrorMessage("Applet name is not valid.");
                        return false;

                    }
                    setErrorMessage("Java Card™ Applet name can not be empty.");
                    return false;
                }
                setErrorMessage("This project is not a Java Card™ project");
                return false;

            } catch (CoreException e) {
                // A CoreException from the nature check or the type lookup becomes the error
                // message and makes the configuration invalid.
                setErrorMessage(e.getMessage());
                return false;
            }
        }

        // Reached only when the project name is not blank but does not resolve to an existing
        // project.
        setErrorMessage(new StringBuilder("Folder '").append(projectText.getText().trim()).append("' does not exist.").toString());
        return false;

    }

    /**
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // getContext gives the Java element selected when the configuration was created, and
        // initializeJavaProject fills the project name from it. Without such an element, the
        // project name is blank.
        IJavaElement javaElement = getContext();
        if (javaElement != null) {
            initializeJavaProject(javaElement, configuration);
        } else {
            configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
        }

        // The applet name always starts empty, so a new configuration stays invalid until an
        // applet is chosen.
        configuration.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""); //$NON-NLS-1$

    }

}
