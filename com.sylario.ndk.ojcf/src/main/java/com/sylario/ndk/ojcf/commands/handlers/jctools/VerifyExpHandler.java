/*
 * Runs off-card verification on each selected file whose name ends in .exp. It loads the card
 * profile of the file's project and passes the file's absolute filesystem path and the verifier
 * options to OJCFCore.verifyEXP. Unlike the CAP check, no export path is collected. A card-profile
 * error opens the project's Java Card property page; other failures show an error dialog.
 */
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class VerifyExpHandler extends AbstractHandler
{

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        //Get the current selection
        IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
        
        //Iterate through all objects
        Iterator<?> iter = selection.iterator();
        
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        Shell shell = window.getShell();
        try
        {
            // The try encloses the whole loop, so an exception for one file stops the remaining
            // files and shows its message.
            while (iter.hasNext())
            {
                //Get the selected object
                Object obj = iter.next();
                
                //Proceed the selected file
                if (obj instanceof IFile)
                {
                    //Cast to file
                    IFile file = (IFile) obj;
                    
                    //Check if the file is a .exp file
                    if (!file.getName().endsWith(".exp"))
                        continue;
                    
                    IProject project = file.getProject();
                    // A project without a card profile is skipped without any message.
                    CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
                    
                    //Skip if the project has no card profile
                    if (cardProfile == null)
                        continue;
                    
                    String[] options = OptionsPreparer.prepareOffCardVerifierOptions();
                    // Verification gets the file's filesystem location, not its workspace path.
                    IStatus status = OJCFCore.verifyEXP(cardProfile,file.getLocation().toFile().getAbsolutePath(), options);
                    // Only a message equal to OJCFCore.CARD_PROFILE_ERROR opens the property page;
                    // every other non-OK message is shown as is.
                    if (status.getSeverity() != IStatus.OK)
                        if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR))
                            OJCFUI.showJavaCardProjectPropertyWithErrorMessage(file.getProject());
                        else
                            MessageDialog.openError(shell, "Java Card™ Error", status.getMessage());
                }
                else
                    continue;
            }
        }
        catch (Exception e)
        {
            MessageDialog.openError(shell, "Error", e.getMessage());
        }

        return null;
    }

}
