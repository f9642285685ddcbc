/*
 * Runs the normalizer through OJCFCore.startNormalizer on each selected .cap file, using the card
 * profile of the file's project and options from OptionsPreparer.prepareNormalizeOptions. A failed
 * status shows its message in an error dialog, but the project is refreshed either way so the
 * workspace picks up file-system changes under it. Files are handled in selection order, and an
 * exception from any of them stops the loop and is shown in a dialog.
 */
package com.sylario.ndk.ojcf.commands.handlers.connected;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class StartNormalizeHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
        Iterator<?> iter = selection.iterator();
        // The checked HandlerUtil calls throw ExecutionException when the event carries no
        // selection or active window, before any file is handled.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        Shell shell = window.getShell();
        try {
            while(iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof IFile) {
                    IFile file = (IFile) obj;
                    // Only IFile items whose name ends in .cap are processed, and the test is case
                    // sensitive, so Foo.CAP and non-file items are skipped without a message.
                    if (file.getName().endsWith(".cap")) { //$NON-NLS-1$
                        // get selected java project
                        IProject project = file.getProject();
                        // get card profile associated to project
                        CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
                        // get options as string array
                        String[] options = OptionsPreparer.prepareNormalizeOptions();
                        // call normalizer
                        IStatus status = OJCFCore
                                .startNormalizer(cardProfile, file.getLocation().toFile()
                                        .getAbsolutePath(), options);
                        // A failed run does not stop the loop; the remaining selected files are
                        // still normalized.
                        if (status.getSeverity() != IStatus.OK) {
                            MessageDialog.openError(shell, "Error", status.getMessage()); //$NON-NLS-1$
                        }
                        // refresh project
                        project.refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                }
            }
        } catch(Exception e) {
            MessageDialog.openError(shell, "Error", e.getMessage()); //$NON-NLS-1$
        }
        return null;
    }

}
