/*
 * Collects a Java Card applet class through two pages and builds it on finish by running two
 * operations in turn in the wizard container. The first operation has the first page create the
 * applet type. The second has the second page run four further creation steps. init must run
 * before addPages, because it builds the pages that addPages registers. A failure in either
 * operation is unwrapped and shown in an error dialog, and the wizard stays open.
 */
package com.sylario.ndk.ojcf.wizards.jcapplet;

import com.sylario.ndk.ojcf.wizards.jcapplet.pages.NewJCAppletExtraFeaturesWizardPage;
import com.sylario.ndk.ojcf.wizards.jcapplet.pages.NewJCAppletWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewJCAppletWizard extends Wizard implements INewWizard {

	protected IStructuredSelection selection;
	protected NewJCAppletWizardPage newJCAppletWizardPage;
	protected NewJCAppletExtraFeaturesWizardPage newJCAppletExtraFeaturesWizardPage;
	
	public NewJCAppletWizard() {
		super();
		setNeedsProgressMonitor(true);
		ImageDescriptor img = null;
		setWindowTitle("New Java Card Applet");
		// get the plugins URL
		URL pluginURL = Platform.getBundle("com.sylario.ndk.ojcf.wizards").getEntry("/");
		try {
			// build the path to the image file
			URL imgURL = new URL(pluginURL, "icons/jcapplet_wiz.png");
			img = ImageDescriptor.createFromURL(imgURL);
		} catch (MalformedURLException muex) {
			MessageDialog.openError(getShell(), "Error ImageDescriptor", muex.getMessage());
			muex.printStackTrace();
		}
		setDefaultPageImageDescriptor(img);

	}
	
	public boolean performFinish() {
		// perform finish operation by calling doCreateJCApplet method
        IRunnableWithProgress createJCAppletOperation = new IRunnableWithProgress() {
            // run may only throw InvocationTargetException or InterruptedException, so every
            // failure is wrapped, and performFinish unwraps it. The finally block ends the
            // monitor's task even when creation fails.
            public void run(IProgressMonitor monitor) throws InvocationTargetException {
                try {
                	doCreateJCApplet(monitor);
                } catch (CoreException e) {
                    throw new InvocationTargetException(e);
                } catch (InterruptedException e) {
                    throw new InvocationTargetException(e);
                } catch (Exception e) {
                	e.printStackTrace();
                	throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            }
        };
        // perform finish operation by calling doCreateExtraFeatures method
        IRunnableWithProgress createExtraFeaturesOperation = new IRunnableWithProgress() {
	         public void run(IProgressMonitor monitor) throws InvocationTargetException {
	             try {
					doCreateExtraFeatures(monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} catch (InterruptedException e) {
					throw new InvocationTargetException(e);
				} catch (Exception e) {
		        	e.printStackTrace();
		            throw new InvocationTargetException(e);
				} finally {
	                 monitor.done();
	             }		             
	         }
	    };
	    try {
	    	// Each operation runs forked and cannot be cancelled. If the first one throws, the
	    	// second never starts.
	    	getContainer().run(true, false, createJCAppletOperation);
	    	getContainer().run(true, false, createExtraFeaturesOperation);
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			// The wrapped cause is shown, so the dialog carries its message and not the wrapper's.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
       	
		return true;
	}
	
	public void doCreateJCApplet(IProgressMonitor monitor) throws CoreException, InterruptedException {
        // The task has one unit of work, and the single worked(1) completes it after the type is
        // created.
        monitor.beginTask("Creating Java Card Applet", 1);
        newJCAppletWizardPage.createType(monitor);
        monitor.worked(1);
    }
	
	public void doCreateExtraFeatures(IProgressMonitor monitor) throws CoreException, InterruptedException {
		// Four units are declared, one per creation step. Each step renames the task, runs, and
		// then reports one unit, so the bar is full only after the fourth step.
		monitor.beginTask("Creating Extra Features", 4);
        
		monitor.setTaskName("creating remote interface");
		newJCAppletExtraFeaturesWizardPage.createRIType(monitor);
		monitor.worked(1);
		
		monitor.setTaskName("creating remote interface implementer");
		newJCAppletExtraFeaturesWizardPage.createRIImplType(monitor);
		monitor.worked(1);
		
		monitor.setTaskName("creating shareable interface");
		newJCAppletExtraFeaturesWizardPage.createSIType(monitor);
		monitor.worked(1);
		
		monitor.setTaskName("creating shareable interface implementer");
		newJCAppletExtraFeaturesWizardPage.createSIImplType(monitor);
		monitor.worked(1);
	}
	
	/**
	 * The pages are built here, not in the constructor, because the first page needs the
	 * selection. The second page is handed the first page.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		newJCAppletWizardPage = new NewJCAppletWizardPage();
		newJCAppletWizardPage.init(this.selection);
		newJCAppletExtraFeaturesWizardPage = new NewJCAppletExtraFeaturesWizardPage(newJCAppletWizardPage);
	}
	
	public void addPages() {
		// The order of the addPage calls sets the order of the pages in the wizard.
		addPage(newJCAppletWizardPage);
		addPage(newJCAppletExtraFeaturesWizardPage);
	}
	
	@Override
	public boolean performCancel() {
		return super.performCancel();
	}
	
}
