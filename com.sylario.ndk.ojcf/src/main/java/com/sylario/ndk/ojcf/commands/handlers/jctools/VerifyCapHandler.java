/*
 * Runs off-card verification on each selected file whose name ends in .cap. For each such file it
 * loads the card profile of the file's project and collects .exp export files by searching the
 * project's default runtime classpath entries and the profile's extra export path. Their absolute
 * paths, the CAP's filesystem path and the verifier options go to OJCFCore.verifyCAP. A
 * card-profile error opens the project's Java Card property page; any other failure shows an error
 * dialog.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class VerifyCapHandler extends AbstractHandler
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
            // The try encloses the whole loop, so an exception for one file ends processing of the
            // remaining selected files and shows its message.
            while (iter.hasNext())
            {
                //Get the selected object
                Object obj = iter.next();
                
                //Proceed the selected file
                if (obj instanceof IFile)
                {
                    //Cast to file
                    IFile file = (IFile) obj;
                    
                    //Check if the file is a .cap file
                    if (!file.getName().endsWith(".cap"))
                        continue;
                    
                    IProject project = file.getProject();
                    // Files without a card profile are skipped silently, without any dialog.
                    CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
                    
                    //Skip if the project has no card profile
                    if (cardProfile == null)
                        continue;
                    
                    // Options and export paths are rebuilt for each file, since selected files may
                    // belong to different projects.
                    String[] options = OptionsPreparer.prepareOffCardVerifierOptions();
                    // Each entry of the project's default runtime classpath becomes a root that is
                    // searched for export files.
                    String[] projectExportPath = JavaRuntime.computeDefaultRuntimeClassPath(JavaCore.create(project));
                    ArrayList<String> optionalExportPath = cardProfile.getExportpath();
                    //get all exp files within the paths indicated in the export path
                    //including those indicated as optional exportpath and those computed from the default runtime classpath
                    ArrayList<File> exportFiles = new ArrayList<File>();
                    ArrayList<String> exportFilesPath = new ArrayList<String>();
                    // Extensions are given to searchFile without a leading dot.
                    String[] extensions= {"exp"};         
                    for (int i=0; i<projectExportPath.length; i++) {
                        exportFiles.addAll(OJCFCore.searchFile(projectExportPath[i],extensions));        
                    }
                    for (String path : optionalExportPath) {
                        exportFiles.addAll(OJCFCore.searchFile(path,extensions));        
                    }
                    //get array of absolute files path
                    for (File exportFile : exportFiles) {
                        exportFilesPath.add(exportFile.getAbsolutePath());
                    }
                    // The CAP is passed by its filesystem location rather than its workspace path,
                    // so the verifier receives a plain absolute path.
                    IStatus status = OJCFCore.verifyCAP(cardProfile, exportFilesPath.toArray(new String[0]),file.getLocation().toFile().getAbsolutePath(),options);
                    // The message text is compared with OJCFCore.CARD_PROFILE_ERROR to tell a
                    // profile setup problem apart from a verification failure.
                    if (status.getSeverity() != IStatus.OK)
                        if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR))
                            OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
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
