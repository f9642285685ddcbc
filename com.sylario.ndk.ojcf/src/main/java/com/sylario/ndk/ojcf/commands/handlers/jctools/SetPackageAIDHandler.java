/*
 * Lets the user view and change the AID of a Java package through an input dialog. For a
 * structured selection, every package fragment gets its own dialog and other elements are ignored.
 * For a text selection, the package containing the file in the active editor is used, and a file
 * whose parent is not a package fragment is reported as an error. OJCFCore supplies the current
 * AID, and it validates and stores the one the user confirms.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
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
 * Handles the Package fragment AID definition. The Package AID is the AID of the package fragment.
 * 
 */
public class SetPackageAIDHandler extends AbstractHandler {
	/**
	 * Set the package fragment AID.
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
				// An exception ends the loop over the selection and is shown in one error dialog,
				// so packages after the failing one get no dialog.
				while (iter.hasNext()) {
					Object obj = iter.next();
					// case of a java package from the Package explorer
					if (obj instanceof IPackageFragment) {
						IPackageFragment packFrag = (IPackageFragment) obj;
						setPackageAID(shell, packFrag);
					}
				}
			} catch (Exception e) {
				MessageDialog.openError(shell, "Error", e.getMessage());
			}
		}

		else if (selection instanceof ITextSelection) {
			IEditorInput editorInput = HandlerUtil.getActiveEditorChecked(event).getEditorInput();
			IResource resource = ResourceUtil.getResource(editorInput);
			IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
			ICompilationUnit compilation = javaElement.getAdapter(ICompilationUnit.class);
			// The package is found through the compilation unit's parent, so the AID edited is
			// that of the whole package, not of the class in the editor.
			IPackageFragment packageFragment = (IPackageFragment) compilation.getParent()
					.getAdapter(IPackageFragment.class);
			if (packageFragment != null) {
				setPackageAID(shell, packageFragment);
			} else {
				MessageDialog.openError(shell, "Java Card™ Error", "The package does not exist");
			}
		}
		return null;
	}

	private void setPackageAID(Shell shell, IPackageFragment packageFragment) {
		// This placeholder is prefilled only when getPackageAID does not return an OK status; once
		// an AID is stored, its value is shown instead.
		String packageAID = "01 02 03 04 05 06 07 08 09";
		IStatus status = OJCFCore.getPackageAID(packageFragment);
		if (status.getSeverity() == IStatus.OK) {
			packageAID = status.getMessage();
		}
		// No validator is given, so the entered text is checked only by OJCFCore.setPackageAID
		// after OK is pressed.
		InputDialog inDialog = new InputDialog(shell, "Set Package AID",
				"Enter package AID for \"" + packageFragment.getElementName() + "\" package", packageAID, null);
		// Each rejected AID shows its error and then reopens the dialog so the user can correct
		// it. Cancelling ends the loop without another call to setPackageAID.
		while (inDialog.open() == Window.OK) {
			packageAID = inDialog.getValue();
			status = OJCFCore.setPackageAID(packageFragment, packageAID);
			if (status.getSeverity() == IStatus.OK) {
				break;
			} else {
				MessageDialog.openError(shell, "Error", status.getMessage());
			}
		}
	}
}
