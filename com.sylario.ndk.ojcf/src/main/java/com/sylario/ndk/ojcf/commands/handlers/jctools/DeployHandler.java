package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles deployement of a CAP file to a specified card profile
 * The CAP file can be given as a CAP file, a JCA file or a java package. 
 * 
 */
public class DeployHandler extends AbstractHandler 
{
	
	/**
	 * Deploys the specified CAP file to the card device specified by the card profile
	 * The CAP file can be given as a CAP file, a JCA file or a java package. 
	 * 
	 * @param   event   the current selected Element in the package explorer
	 * @return          null
	 * 
	 * @throws ExecutionException
	 */	
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		// The checked HandlerUtil getters throw ExecutionException when there is no selection or
		// active window. This setup is outside the try, so those failures reach the caller instead
		// of an error dialog. So does a selection that is not structured.
		IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
		Iterator<?> iter = selection.iterator();
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();

		try 
		{
			// Selected elements are handled in order. The first failed deployment returns at once,
			// so elements after it are never deployed.
			while(iter.hasNext())
			{
				Object obj = iter.next();
				// case of a deploy on a cap file from the Package explorer
				if (obj instanceof IFile)				
				{
					IFile file = (IFile) obj;
					IProject project = file.getProject();
					// With no card profile the element is skipped without a message, but the
					// project is still refreshed.
					CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
					if (cardProfile != null)
					{
						// Only the .cap and .jca suffixes are deployed, matched case-sensitively.
						// Any other file is only refreshed.
						if(file.getName().endsWith(".cap"))
						{
							// deploy the cap file
							String[] scriptgenOptions = OptionsPreparer.prepareScriptgenOptions();
							String[] apdutoolOptions = OptionsPreparer.prepareAPDUToolOptions(project, cardProfile);
							// The tools receive an absolute file-system path. getLocation returns
							// null for a resource with no local location, which ends in the
							// generic catch below.
							IStatus status = OJCFCore.deployCAP(cardProfile, file.getLocation().toFile().getAbsolutePath(), scriptgenOptions, apdutoolOptions);
							if (status.getSeverity() != IStatus.OK) {
								// The missing-profile case is recognised only by exact equality
								// with this message text. It opens the project properties instead
								// of an error dialog.
								if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
									OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
									return null;
								}
								MessageDialog.openError(shell, "Java Card™ Error", status.getMessage());
								return null;
							}   
						}
						else if (file.getName().endsWith(".jca")) 
						{
							// deploy the jca file
							String[] capgenOptions = OptionsPreparer.prepareCapgenOptions();
							String[] scriptgenOptions = OptionsPreparer.prepareScriptgenOptions();
							String[] apdutoolOptions = OptionsPreparer.prepareAPDUToolOptions(project, cardProfile);
							IStatus status = OJCFCore.deployJCA(cardProfile, file.getLocation().toFile().getAbsolutePath(), capgenOptions, scriptgenOptions, apdutoolOptions);
							if (status.getSeverity() != IStatus.OK) {
								if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
									OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
									return null;
								}
								MessageDialog.openError(shell, "Java Card™ Error", status.getMessage());
								return null;
							}   						
						}
					}
					// refresh the workspace
					project.refreshLocal(IProject.DEPTH_INFINITE, null);
				}
				// case of a deploy on a java package from the Package explorer
				else if (obj instanceof IPackageFragment)
				{
					// get the IPackageFragment and its Java project
					IPackageFragment packageFragment = (IPackageFragment) obj;
					IProject project = packageFragment.getJavaProject().getProject();
					CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
					if (cardProfile != null)
					{
						String[] converterOptions = OptionsPreparer.prepareConverterOptions(project, cardProfile);
						String[] scriptgenOptions = OptionsPreparer.prepareScriptgenOptions();
						String[] apdutoolOptions = OptionsPreparer.prepareAPDUToolOptions(project, cardProfile);
						//deploy the java package fragment
						IStatus status = OJCFCore.deployPackage(cardProfile, packageFragment, converterOptions, scriptgenOptions, apdutoolOptions);
						if (status.getSeverity() != IStatus.OK) {
							if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
								OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
								return null;
							}
							MessageDialog.openError(shell, "Java Card™ Error", status.getMessage());
							return null;
						}   
					}
					// refresh the workspace
					project.refreshLocal(IProject.DEPTH_INFINITE, null);
				}
			}
		} 
		catch (Exception e) {
			MessageDialog.openError(shell, "Error", e.getMessage());
		} 		
    	return null;
    }

}
