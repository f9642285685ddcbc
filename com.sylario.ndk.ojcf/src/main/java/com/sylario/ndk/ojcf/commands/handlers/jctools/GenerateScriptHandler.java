/*
 * Generates APDU script files through OJCFCore for the elements a command was run on, then
 * refreshes the explorer so the new files show up. For a structured selection each element is
 * routed by kind: a compilation unit gets create-applet and select-applet scripts, a file ending
 * in ".cap" gets a script built from that CAP, and a package fragment gets scripts from a
 * conversion of the package; other elements are ignored. For a text selection, the package of the
 * file open in the active editor is used. Every generator reports failure the same way: a message
 * equal to OJCFCore.CARD_PROFILE_ERROR opens the project's Java Card property page, and any other
 * message is shown in an error dialog.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Handles the generation of the APDU template script for a given applet descriptor (compilation unit) or a package
 * fragment.
 */
public class GenerateScriptHandler extends AbstractHandler {
	/**
	 * Generate the script APDU file template from the Java source file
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
				// Elements are handled one after another; an exception from one element ends the
				// loop, so the elements after it are not processed and a single error dialog is
				// shown.
				while (iter.hasNext()) {
					Object obj = iter.next();
					// case of a generateScript on an Applet descriptior java resource from the Package explorer
					if (obj instanceof ICompilationUnit) {
						ICompilationUnit compilationUnit = (ICompilationUnit) obj;
						generateCompilationUnitScript(window, compilationUnit);
					} else if (obj instanceof IFile) {
						IFile file = (IFile) obj;
						if (file.getName().endsWith(".cap")) {
							generateCapScript(window, file);
						}
					} else if (obj instanceof IPackageFragment) {
						IPackageFragment packageFragment = (IPackageFragment) obj;
						generatePackageScript(window, packageFragment);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				MessageDialog.openError(shell, "Error", e.getMessage());
			}
		}
		else if (selection instanceof ITextSelection) {
			try {
				// With a text selection the command works on the editor's file rather than on a
				// selected element, and it generates scripts for the whole package containing that
				// compilation unit, not only for its applet.
				IEditorInput editorInput = HandlerUtil.getActiveEditorChecked(event).getEditorInput();
				IResource resource = ResourceUtil.getResource(editorInput);
				IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
				ICompilationUnit compilation = javaElement.getAdapter(ICompilationUnit.class);
				IPackageFragment packageFragment = compilation.getParent().getAdapter(IPackageFragment.class);
				// getAdapter gives null when the compilation unit's parent is not a package
				// fragment, and that case is reported instead of generating anything.
				if (packageFragment != null) {
					generatePackageScript(window, packageFragment);
				} else {
					MessageDialog.openError(shell, "Java Card™ Error", "The package does not exist");
				}
			} catch (CoreException e) {
				MessageDialog.openError(shell, "Error", e.getMessage());
			}
		}
		return null;
	}

	private void generateCompilationUnitScript(IWorkbenchWindow workbenchWindow, ICompilationUnit compilationUnit)
			throws CoreException {
		// The create-applet script is generated first. On success its status message is the
		// generated file's path, which getIFile turns into a workspace file for the later refresh.
		IStatus status = OJCFCore.generateCreateAppletScript(compilationUnit);
		ArrayList<IFile> files = new ArrayList<IFile>();
		if (status.getSeverity() != IStatus.OK) {
			if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
				OJCFUI.showJavaCardProjectPropertyWithErrorMessage(compilationUnit.getJavaProject().getProject());
			} else {
				MessageDialog.openError(workbenchWindow.getShell(), "Java Card™ Error", status.getMessage());
			}
			// Returning here means the select-applet script is not attempted when the
			// create-applet step fails.
			return;
		}
		// create the file for File explorer refreshing
		files.add(OJCFCore.getIFile(status.getMessage()));
		status = OJCFCore.generateSelectAppletScript(compilationUnit);
		if (status.getSeverity() != IStatus.OK) {
			if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
				OJCFUI.showJavaCardProjectPropertyWithErrorMessage(compilationUnit.getJavaProject().getProject());
			} else {
				MessageDialog.openError(workbenchWindow.getShell(), "Java Card™ Error", status.getMessage());
			}

			return;
		}
		// create the file for File explorer refreshing
		files.add(OJCFCore.getIFile(status.getMessage()));

		// The explorer is refreshed only after both scripts succeed, so both new files are
		// revealed together.
		OJCFUI.refreshAndExpandExplorerViewer(workbenchWindow, files.toArray(new IFile[0]));
	}

	private void generateCapScript(IWorkbenchWindow workbenchWindow, IFile file) throws CoreException {
		// A null card profile means no script is generated for this CAP file and nothing further
		// is reported here.
		CardProfile cardProfile = OJCFCore.getCardProfile(file.getProject(), true);
		if (cardProfile == null)
			return;
		String[] options = OptionsPreparer.prepareScriptgenOptions();
		// The CAP file is passed by its absolute file-system path. On success the status message
		// is the path of the one generated script.
		IStatus status = OJCFCore.generateScript(cardProfile, file.getLocation().toFile().getAbsolutePath(), options);
		if (status.getSeverity() != IStatus.OK) {
			if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
				OJCFUI.showJavaCardProjectPropertyWithErrorMessage(file.getProject());
			} else {
				MessageDialog.openError(workbenchWindow.getShell(), "Java Card™ Error", status.getMessage());
			}
			return;
		}
		OJCFUI.refreshAndExpandExplorerViewer(workbenchWindow, OJCFCore.getIFile(status.getMessage()));
	}

	private void generatePackageScript(IWorkbenchWindow workbenchWindow, IPackageFragment packageFragment)
			throws CoreException {
		// The package is converted with converter options built from the project and card profile,
		// then scripts are generated with the scriptgen options. Unlike the CAP case, several
		// files can come back.
		IProject project = packageFragment.getJavaProject().getProject();
		CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
		if (cardProfile == null)
			return;
		String[] converterOptions = OptionsPreparer.prepareConverterOptions(project, cardProfile);
		String[] scriptgenOptions = OptionsPreparer.prepareScriptgenOptions();
		IStatus status = OJCFCore.generateScript(cardProfile, packageFragment, converterOptions, scriptgenOptions);
		if (status.getSeverity() != IStatus.OK) {
			if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
				OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
			} else {
				MessageDialog.openError(workbenchWindow.getShell(), "Java Card™ Error", status.getMessage());
			}

			return;
		}
		// the status message holds the generated file paths as a bracketed, comma-separated list
		String filesPath = status.getMessage();
		ArrayList<IFile> files = new ArrayList<IFile>();
		// A null or empty message leaves the explorer untouched, even though generation succeeded.
		if (filesPath != null && filesPath.length() > 0) {
			// The first and last characters are dropped as brackets, and the rest is split on
			// commas with each part trimmed. For example, "[p/a.scr, p/b.scr]" yields "p/a.scr"
			// and "p/b.scr", and both are refreshed in one call.
			String[] filesPathArray = filesPath.substring(1, filesPath.length() - 1).split(",");

			for (int i = 0; i < filesPathArray.length; i++) {
				files.add(OJCFCore.getIFile(filesPathArray[i].trim()));
			}
			OJCFUI.refreshAndExpandExplorerViewer(workbenchWindow, files.toArray(new IFile[0]));
			return;
		}
	}
}
