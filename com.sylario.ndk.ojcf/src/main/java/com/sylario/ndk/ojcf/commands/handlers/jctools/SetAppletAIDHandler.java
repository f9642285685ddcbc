/*
 * Lets the user view and change the AID stored for the applet in a Java source file, with one
 * input dialog per applet. The command works on each compilation unit in a structured selection
 * and ignores other elements; for a text selection it works on the file open in the active editor.
 * OJCFCore reads the current AID, which prefills the dialog, and it validates and stores the value
 * the user confirms.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Handles the Applet AID definition. The Applet AID is the AID of the applet contained in the Java file.
 * 
 */
public class SetAppletAIDHandler extends AbstractHandler {
	/**
	 * Set the applet AID of the applet contained in the Java file
	 * 
	 * @param event
	 *            the command generation parameters as passed by the UI
	 * @throws ExecutionException
	 *             if an error occurs
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		Shell shell = window.getShell();

		// get the current selection in the package explorer
		ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);

		if (selection instanceof IStructuredSelection) {
			try {
				IStructuredSelection structuredSelection = (IStructuredSelection) selection;
				Iterator<?> iter = structuredSelection.iterator();
				// An exception from one compilation unit ends the loop and is shown once, so later
				// units in the selection get no dialog.
				while (iter.hasNext()) {
					Object obj = iter.next();
					// case of a java resource from the Package explorer
					if (obj instanceof ICompilationUnit) {
						ICompilationUnit compilationUnit = (ICompilationUnit) obj;
						setAppletAID(shell, compilationUnit);
					}
				}
			} catch (Exception e) {
				MessageDialog.openError(shell, "Error", e.getMessage());
			}
		}

		else if (selection instanceof ITextSelection) {
			IEditorInput editorInput = HandlerUtil.getActiveEditorChecked(event).getEditorInput();
			IResource resource = ResourceUtil.getResource(editorInput);
			// The editor's file is adapted to a Java element and then to its compilation unit, so
			// the same setAppletAID path serves both selection kinds.
			IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
			ICompilationUnit compilation = javaElement.getAdapter(ICompilationUnit.class);
			try {
				setAppletAID(shell, compilation);
			} catch (Exception e) {
				MessageDialog.openError(shell, "Error", e.getMessage());
			}
		}
		return null;
	}

	private void setAppletAID(Shell shell, ICompilationUnit compilationUnit) throws CoreException {
		// This fixed placeholder is shown only when getAppletAID does not return an OK status;
		// otherwise the stored AID replaces it.
		String appletAID = "01 02 03 04 05 06 07 08 09 00 00";
		// Units that OJCFCore does not recognise as Java Card applets are skipped without any
		// dialog or message.
		if (OJCFCore.isJavacardApplet(compilationUnit)) {
			IType type = compilationUnit.findPrimaryType();
			IStatus status = OJCFCore.getAppletAID(compilationUnit);
			if (status.getSeverity() == IStatus.OK) {
				appletAID = status.getMessage();
			}
			// The dialog has no validator, so any text can be confirmed; checking the AID is left
			// to OJCFCore.setAppletAID.
			InputDialog inDialog = new InputDialog(shell, "Applet AID",
					"Enter applet AID for \"" + type.getFullyQualifiedName() + "\" applet", appletAID, null);
			// After each rejected value the error is shown and the dialog opens again. The loop
			// ends when an AID is stored, or when the user cancels, in which case setAppletAID is
			// not called again.
			while (inDialog.open() == Window.OK) {
				appletAID = inDialog.getValue();
				status = OJCFCore.setAppletAID(compilationUnit, appletAID);
				if (status.getSeverity() == IStatus.OK) {
					break;
				} else {
					MessageDialog.openError(shell, "Error", status.getMessage());
				}
			}
		}
	}
}
