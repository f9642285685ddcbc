/*
 * Runs the capdump tool through OJCFCore.runCapdump on each selected .cap file, using the card
 * profile of that file's project. Files are handled one at a time in selection order; a card
 * profile error opens the project's Java Card property page, any other failed status shows an
 * error dialog, and in both cases the next file is still handled. An exception from any file stops
 * the loop, is shown in a dialog and printed.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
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

/**
 * Handler which executes JCTools Capdump on selected cap
 */

public class CapDumpHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getCurrentSelectionChecked(event);
        Iterator<?> iter = selection.iterator();
        // The checked HandlerUtil calls throw ExecutionException when the event carries no
        // selection or active window.
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        Shell shell = window.getShell();
        try {
            while(iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof IFile) {
                    IFile file = (IFile) obj;
                    // get selected java project
                    IProject project = file.getProject();
                    // get card profile associated to project
                    CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
                    // The profile is looked up for every selected file, before the .cap test;
                    // files whose project yields no profile are skipped without a message.
                    if(cardProfile != null) {
                        // The suffix test is case sensitive, so Dump.CAP is skipped.
                        if (file.getName().endsWith(".cap")) { //$NON-NLS-1$
                            // call JCTools CapDump
                            IStatus status = OJCFCore
                                    .runCapdump(cardProfile, file.getLocation().toFile()
                                            .getAbsolutePath());
                            if (status.getSeverity() != IStatus.OK) {
                                if(status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
                                    OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
                                } else {
                                    MessageDialog.openError(shell, "Java Card\u2122 Error", status.getMessage());
                                }
                                continue;
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            MessageDialog.openError(shell, "Error", e.getMessage()); //$NON-NLS-1$
            e.printStackTrace();
        }
        return null;
    }
}
