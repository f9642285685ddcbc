package com.sylario.ndk.ojcf.wizards.jcproject.pages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.wizards.JavaCapabilityConfigurationPage;

/**
 * This class is responsible of Reusing JDT wizard page to set sources folder,
 * output folder
 */
public class NewJCProjectJavaCapabilityConfigurationPage extends JavaCapabilityConfigurationPage {

    /**
     * JC project name new page
     */
    private NewJCProjectNameWizardPage newJCProjectNameWizardPage;

    /**
     * Default constructor
     * 
     * @param newJCProjectNameWizardPage
     *            JC project name new page, passed in order to reuse it
     */
    public NewJCProjectJavaCapabilityConfigurationPage(NewJCProjectNameWizardPage newJCProjectNameWizardPage) {
        this.newJCProjectNameWizardPage = newJCProjectNameWizardPage;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        try {
            // the project is created when the page is shown and deleted when
            // it is hidden
            IJavaProject jcProject = newJCProjectNameWizardPage.getCreatedJCProject();

            // The exists check is needed because the name page keeps its handle after a deletion,
            // so it can be non-null for a project that is gone.
            if (visible == true) {
                if (jcProject == null || !jcProject.exists()) {

                    jcProject = newJCProjectNameWizardPage.createJavacardProject(null);
                    init(jcProject, jcProject.getOutputLocation(), jcProject.getRawClasspath(), true);

                    // Applies the settings at once so the page shows the real project.
                    configureJavaProject(null);

                }

            } else {
                if (jcProject != null && jcProject.getProject().exists()) {
                    // Going back deletes the project and its content, so a changed name or profile
                    // creates a fresh one.
                    jcProject.getProject().delete(true, null);
                }

            }

        } catch (CoreException e) {
            // Errors are shown on the page, not thrown.
            setErrorMessage(e.getMessage());

        } catch (InterruptedException e) {
            setErrorMessage(e.getMessage());

        }
    }

}
