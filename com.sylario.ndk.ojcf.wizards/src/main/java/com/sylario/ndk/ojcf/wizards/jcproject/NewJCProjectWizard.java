/*
 * Runs a two-page wizard that creates a Java Card project: a name and profile page, then a JDT
 * build-settings page that holds a reference to the name page. The workbench must call init before
 * addPages, because init builds both pages. setInitializationData keeps the configuration element
 * that performFinish later uses to switch perspective. On finish the wizard makes sure a project
 * exists, stores the chosen profile and applies the build settings. On cancel it deletes the
 * project the name page created, but only when it matches the name currently typed.
 */
package com.sylario.ndk.ojcf.wizards.jcproject;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.wizards.jcproject.pages.NewJCProjectJavaCapabilityConfigurationPage;
import com.sylario.ndk.ojcf.wizards.jcproject.pages.NewJCProjectNameWizardPage;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.ui.wizards.JavaCapabilityConfigurationPage;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.osgi.framework.Bundle;

/**
 * This class is the minimal java card project wizard. It is responsible of
 * Reusing JDT wizard page to set sources folder, output folder, libraries ...
 * Reusing the {@link NewJCProjectNameWizardPage}
 * 
 */
public class NewJCProjectWizard extends Wizard implements INewWizard, IExecutableExtension {

	private NewJCProjectNameWizardPage newJCProjectNameWizardPage;

	private JavaCapabilityConfigurationPage javaCapabilityConfigurationPage;

	private IConfigurationElement fConfigElement;

	/**
	 * Default constructor
	 */
	public NewJCProjectWizard() {
		super();
		// Opts the wizard dialog into a progress monitor.
		setNeedsProgressMonitor(true);
		ImageDescriptor img = null;
		setWindowTitle("New Java Card Project");
		// The page image is resolved relative to the root of this plug-in's bundle.
		Bundle bundle = Platform.getBundle("com.sylario.ndk.ojcf.wizards");
		URL pluginURL = bundle.getEntry("/");
		try {
			URL imgURL = new URL(pluginURL, "icons/jcproject_wiz.png");
			img = ImageDescriptor.createFromURL(imgURL);

		} catch (MalformedURLException muex) {
			MessageDialog.openError(this.getShell(), "Error ImageDescriptor", muex.getMessage());
			muex.printStackTrace();
		}

		// img is still null here when building the image URL failed.
		setDefaultPageImageDescriptor(img);
	}

	@Override
	public boolean performFinish() {

		try {
			IJavaProject jcProject = javaCapabilityConfigurationPage.getJavaProject();
			// The project can be missing when the settings page never became visible, or when it
			// was hidden again, since hiding that page deletes the project.
			if (jcProject == null || !jcProject.getProject().exists()) {
				
				jcProject = newJCProjectNameWizardPage.getCreatedJCProject();
				// Builds the project from the name and profile that the name page last validated.
				jcProject = newJCProjectNameWizardPage.createJavacardProject(null);
				// The final true makes the page use the new project's raw classpath in place of
				// any classpath it already holds.
				javaCapabilityConfigurationPage.init(jcProject, jcProject.getOutputLocation(),
						jcProject.getRawClasspath(), true);

			}
			// The profile is stored again, so it also applies to a project that already existed
			// before finish.
			OJCFCore.setProfileID(jcProject, newJCProjectNameWizardPage.getProfileID());
			javaCapabilityConfigurationPage.configureJavaProject(null);
			// Uses the configuration element saved by setInitializationData.
			BasicNewProjectResourceWizard.updatePerspective(fConfigElement);

		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openError(this.getShell(), "Error", e.getMessage());
			// Returning false keeps the wizard open after any failure.
			return false;
		}

		return true;
	}

	@Override
	public boolean performCancel() {

		if (newJCProjectNameWizardPage.getProjectName() != null
				&& !newJCProjectNameWizardPage.getProjectName().equals("")) {
			try {

				IProject iProject = ResourcesPlugin.getWorkspace().getRoot().getProject(
						newJCProjectNameWizardPage.getProjectName());
				// Contents are removed only when the project is in sync with the file system at
				// every depth.
				boolean removeContent = iProject.isSynchronized(IResource.DEPTH_INFINITE);

				// delete only the project resources created by this wizard
				IJavaProject createdJCProject = newJCProjectNameWizardPage.getCreatedJCProject();
				// Compares project handles so that a project which already existed under the typed
				// name is left alone.
				if (createdJCProject != null && createdJCProject.getProject().equals(iProject)) {
					iProject.delete(removeContent, false, null);
				}

			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openError(this.getShell(), "Error", e.getMessage());
			}
			return super.performCancel();
		}
		return super.performCancel();
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {

		newJCProjectNameWizardPage = new NewJCProjectNameWizardPage();

		// The settings page receives the name page so that it can create the project itself when
		// it is shown.
		javaCapabilityConfigurationPage = new NewJCProjectJavaCapabilityConfigurationPage(newJCProjectNameWizardPage);
		javaCapabilityConfigurationPage.setTitle("Java Card Settings");
		javaCapabilityConfigurationPage.setDescription("Define Java Card project build settings.");

	}

	public void addPages() {

		// Page order matters: the name must be validated before the settings page creates the
		// project.
		addPage(newJCProjectNameWizardPage);

		addPage(javaCapabilityConfigurationPage);

	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
			throws CoreException {
		// Kept only for the perspective update in performFinish.
		fConfigElement = config;

	}
}
