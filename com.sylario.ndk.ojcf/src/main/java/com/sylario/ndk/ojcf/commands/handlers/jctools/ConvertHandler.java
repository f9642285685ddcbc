/*
 * Turns the current selection into CAP files: Java elements and the file in an active Java editor
 * go through the Java Card converter, selected .jca files through the CAP generator. execute picks
 * the source for each selection kind and hands each item to one of the two private methods. For
 * Java elements the package is resolved, missing package and applet AIDs are prompted for and
 * stored, and OJCFCore.convertPackage runs with options from OptionsPreparer. Both paths open the
 * project properties on a card profile error, show a dialog on other failures, and otherwise
 * reveal the resulting file in the explorer.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.launchers.options.OptionsPreparer;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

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
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Handler which executes JCTools converter
 */
public class ConvertHandler extends AbstractHandler {

    /**
     * Structured selections are processed item by item inside one try, so an exception from any
     * item skips the items after it; a text selection converts the file behind the active editor;
     * any other selection kind does nothing. The result is always null.
     */
    @SuppressWarnings("restriction")
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IStructuredSelection selection;
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        Shell shell = window.getShell();
        ISelection isel = HandlerUtil.getCurrentSelectionChecked(event);
        if (isel instanceof IStructuredSelection) {
            try {
                selection = (IStructuredSelection) isel;
                Iterator<?> iter = selection.iterator();
                while(iter.hasNext()) {
                    Object obj = iter.next();
                    // Java elements are tested first and go to the converter; any other IFile goes
                    // to the CAP generator, which ignores names not ending in .jca, and remaining
                    // objects are skipped.
                    if (obj instanceof IJavaElement) {
                        generateCapFromJavaElement(window, (IJavaElement) obj);
                    } else {
			if (obj instanceof IFile) {
				generateCapFromJCAFile(window, (IFile) obj);
			}
		    }
                }
            } catch(Exception e) {
                MessageDialog.openError(shell, "Error", e.getMessage()); //$NON-NLS-1$
            }
        } else {
        	if (isel instanceof ITextSelection) {
        		// This call sits outside any try, so a missing active editor reaches the command
        		// framework as an ExecutionException rather than as a dialog.
        		IEditorPart editorpart = HandlerUtil.getActiveEditorChecked(event);
        		IEditorInput editorInput = editorpart.getEditorInput();
        		IResource resource = ResourceUtil.getResource(editorInput);
        		// An editor input outside the workspace gives no element, which is reported as no applet.
        		IJavaElement javaElement = resource == null ? null : resource.getAdapter(IJavaElement.class);

        		try {
        			// Only CoreException is caught on this path, whereas the structured branch
        			// above catches every exception.
        			generateCapFromJavaElement(window, javaElement); 
        		} catch (CoreException e) {
        			MessageDialog.openError(shell, "Error", e.getMessage()); //$NON-NLS-1$
        		}
        	}
        }
        return null;
    }

    /**
     * Construct cap from the javacard element 
     * 
     * @param workbenchWindow window
     * @param javaElem java element
     * @throws CoreException core exception
     */
    private void generateCapFromJavaElement(IWorkbenchWindow workbenchWindow, IJavaElement javaElem) throws CoreException {

        // pkgFrag stays null when the first applet unit's parent is not a package fragment, which
        // ends in the missing package dialog below.
        IPackageFragment pkgFrag = null;
        Shell shell = workbenchWindow.getShell();

        // A selected package is used as is, with no check that it holds an applet; any other
        // element must yield at least one applet compilation unit.
        if (javaElem instanceof IPackageFragment) {
            pkgFrag = (IPackageFragment) javaElem;
        } else {
            //verify that Applet.class is implemented
            ICompilationUnit[] unit = OJCFCore.getJavaElementJCApplets(javaElem);
            if(unit == null || unit.length <= 0) {
                MessageDialog.openError(shell, "Java Card\u2122 Error",
                        "The selection does not contain Java Card\u2122 Applet");
                return;
            } else {
                // When several applet units come back, only the package holding unit[0] is
                // converted.
                IJavaElement jeType = unit[0].getParent();
                if (jeType instanceof IPackageFragment) {
                    pkgFrag = (IPackageFragment) jeType;
                }
            }
        }
        // verify that the pkgFrag exists
        if (pkgFrag == null) {
            MessageDialog.openError(shell, "Java Card\u2122 Error", "The package does not exist");
            return;
        }
        // get selected java project
        IProject project = pkgFrag.getJavaProject().getProject();
        // get card profile associated to project
        CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
        // Without a card profile the method returns quietly, with no dialog.
        if (cardProfile != null) {
            // get package AID
            String packageAID = null;
            IStatus status = OJCFCore.getPackageAID(pkgFrag);
            // Only an OK severity counts as an existing AID, read from the status message; any
            // other severity, including a warning, leads to the prompt.
            if (status.getSeverity() == IStatus.OK) {
                packageAID = status.getMessage();
            } else { 
                // if package AID does not exist or is invalid, ask for a new one
                InputDialog inDialog = new InputDialog(shell, "Package AID",
                        "Enter package AID for \"" + pkgFrag.getElementName()+ "\" package",  //$NON-NLS-1$
                        "01 02 03 04 05 06 07 08 09", null);
                // Any result other than OK aborts the whole conversion without storing an AID.
                if (inDialog.open() != Window.OK) {
                    return;
                }
                // The dialog has no validator, so the text, such as the prefilled 01 02 03 04 05
                // 06 07 08 09, goes as typed to setPackageAID; a non-OK result shows its message
                // and stops the conversion.
                packageAID = inDialog.getValue();
                // store user entered AID in the package properties
                status = OJCFCore.setPackageAID(pkgFrag, packageAID);
                if(status.getSeverity() != IStatus.OK) {
                    MessageDialog.openError(shell, "Error", status.getMessage()); //$NON-NLS-1$
                    return;
                }
            }
            // get package applets AID, 
            // return a map of applets fully qualified name (key) and AID (value)
            Map<String, String> appletAIDs = new Hashtable<String, String>();
            ICompilationUnit[] comUnits = pkgFrag.getCompilationUnits();
            for(int i = 0; i < comUnits.length; i++) {
                // Only compilation units that isJavacardApplet accepts are examined, and each
                // one's AID is read with getAppletAID or prompted for, as for the package.
                if(OJCFCore.isJavacardApplet(comUnits[i])) {
                    IType type = comUnits[i].findPrimaryType();
                    // get applet AID
                    status = OJCFCore.getAppletAID(comUnits[i]);
                    if(status.getSeverity() == IStatus.OK) {
                        appletAIDs.put(type.getFullyQualifiedName(), status.getMessage());
                    } else {
                        // if applet AID does not exist or is invalid, ask for a new one
                        InputDialog inDialog = new InputDialog(shell, "Applet AID",
                                "Enter applet AID for \"" + type.getFullyQualifiedName() 
                                + "\" applet",  //$NON-NLS-1$
                                "01 02 03 04 05 06 07 08 09 00 00", null); //$NON-NLS-1$
                        // Cancelling an applet prompt skips only that applet and moves on to the
                        // next unit, whereas cancelling the package prompt aborts the whole
                        // conversion.
                        if (inDialog.open() == Window.OK) {
                            // store user entered AID in the applet properties
                            appletAIDs.put(type.getFullyQualifiedName(), inDialog.getValue());
                            // A failure storing an applet AID aborts before the converter runs,
                            // even when earlier applets were already stored.
                            status = OJCFCore.setAppletAID(comUnits[i], inDialog.getValue());
                            if(status.getSeverity() != IStatus.OK) {
                                MessageDialog.openError(shell, "Error", status.getMessage()); //$NON-NLS-1$
                                return;
                            }
                        }
                    }
                }
            }
            // get options as string array
            String[] options = OptionsPreparer.prepareConverterOptions(project, cardProfile);
            // call JCTools converter
            status = OJCFCore.convertPackage(cardProfile, pkgFrag, options);
            // On success the status message is handed to OJCFCore.getIFile at the end, and that
            // file is refreshed and revealed; on failure nothing is revealed.
            if (status.getSeverity() != IStatus.OK) {
                // CARD_PROFILE_ERROR is matched against the whole message; on a match the
                // project's Java Card property page opens with an error instead of a plain dialog.
                if(status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
                    OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
                } else {
                    MessageDialog.openError(shell, "Java Card\u2122 Error", status.getMessage());
                }
                return;
            }
            OJCFUI.refreshAndExpandExplorerViewer(workbenchWindow, OJCFCore.getIFile(status.getMessage()));
        }
    }
    
    /**
     * Builds a CAP from a .jca file and writes it beside the input. The suffix test is case
     * sensitive, so Foo.JCA is ignored, and a project without a card profile is skipped without a
     * message.
     */
    private void generateCapFromJCAFile(IWorkbenchWindow workbenchWindow, IFile file) throws CoreException {
		if (file.getName().endsWith(".jca")) { //$NON-NLS-1$
			// get selected java project
			IProject project = file.getProject();
			// get card profile associated to project
			CardProfile cardProfile = OJCFCore.getCardProfile(project, true);
			if (cardProfile != null) {
				String[] options = OptionsPreparer.prepareCapgenOptions();
				File jcafile = file.getLocation().toFile();
	            String jcaFileName = jcafile.getName();
	            if(jcaFileName.endsWith(".jca")) { //$NON-NLS-1$
	                // lastIndexOf strips only the final suffix, so a.jca.jca becomes a.jca.
	                jcaFileName = jcaFileName.substring(0, jcaFileName.lastIndexOf(".jca")); //$NON-NLS-1$
	            }
	            // For /ws/p/out/Foo.jca the output is /ws/p/out/FoofromJCA.cap, with no separator
	            // before fromJCA.
	            String capFileLocation = jcafile.getParent() + File.separator + jcaFileName + "fromJCA.cap"; //$NON-NLS-1$
        		// Failures get the same card profile and dialog handling as the converter path,
        		// and a successful status message names the file revealed in the explorer.
        		IStatus status = OJCFCore.generateCAP(cardProfile, jcafile.getAbsolutePath(), capFileLocation, options);
				if (status.getSeverity() != IStatus.OK) {
					if (status.getMessage().equals(OJCFCore.CARD_PROFILE_ERROR)) {
						OJCFUI.showJavaCardProjectPropertyWithErrorMessage(project);
					} else {
						MessageDialog.openError(workbenchWindow.getShell(),
								"Java Card\u2122 Error", status.getMessage());
					}
					return;
				}
				OJCFUI.refreshAndExpandExplorerViewer(workbenchWindow, OJCFCore.getIFile(status.getMessage()));
			}
		}
	}
}
