package com.sylario.ndk.ojcf.ui;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.util.ArrayList;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Display a dialog to select Java Card Applets in a java project.
 */
public class JCAppletSelectionDialog extends ElementListSelectionDialog {

	/**
	 * Creates the selection dialog with an OJCF Label Provider.
	 * 
	 * @param parent, the parent shell
	 * @param project, the java project
	 * @throws JavaModelException 
	 */
	public JCAppletSelectionDialog(Shell parent, IJavaProject project) throws JavaModelException {
		// The label provider shows each unit by the fully qualified name of its primary type.
		super(parent, new JCAppletLabelProvider());

		// get all JCApplets in the Java Project
		ICompilationUnit[] projectJCApplets = OJCFCore.getProjectJCApplets(project);
		
		// The elements are the applet compilation units that OJCFCore finds in the project.
		setElements(projectJCApplets);
		// multiple selection is not allowed
		setMultipleSelection(false);
		// set dialog title
		setTitle("JCWDE Simulator");
		// set dialog message
		setMessage("Select the Java Card Applets you want to deploy on JCWDE Simulator");
		setDialogHelpAvailable(false);
	}
	
	/**
	 * Creates the selection dialog with an OJCF Label Provider.
	 * 
	 * @param parent, the parent shell
	 * @param compilationUnits, the compilation units to select
	 * @throws JavaModelException 
	 */
	public JCAppletSelectionDialog(Shell parent, ICompilationUnit[] compilationUnits) throws JavaModelException {
		super(parent, new JCAppletLabelProvider());
		
		setElements(compilationUnits);
		// multiple selection is not allowed
		setMultipleSelection(false);
		// set dialog title
		setTitle("JCWDE Simulator");
		// set dialog message
		setMessage("Select the Java Card Applets you want to deploy on JCWDE Simulator");
		setDialogHelpAvailable(false);
	}

	/**
	 * @return the selected Java Card Applets as compilation units or an empty table if there is none.
	 */
	public ICompilationUnit[] getSelectedJCApplets() {
		// getResult is used without a null check, so call this only after the dialog was closed
		// with OK. With single selection the array holds at most one unit.
		Object[] selectedObjects = getResult();
		
		// keep only the compilation units
		ArrayList<ICompilationUnit> compilationUnitsList = new ArrayList<>();
		for (int i=0; i<selectedObjects.length; i++) {
			if (selectedObjects[i] instanceof ICompilationUnit) {
				ICompilationUnit compilationUnit = (ICompilationUnit) selectedObjects[i];
				compilationUnitsList.add(compilationUnit);				
			}
		}
		
		return compilationUnitsList.toArray(new ICompilationUnit[0]);
	}
	
	/**
	 * Private implementation of a label provider which displays the fully qualified name of the primary type as Java Card Applet name.
	 */
	private static class JCAppletLabelProvider extends LabelProvider {

		public String getText(Object element) {

			if (element instanceof ICompilationUnit) {
				ICompilationUnit compilationUnit = (ICompilationUnit) element;
				IType type = compilationUnit.findPrimaryType();
				// Each unit is expected to declare a primary type, since the result is used
				// without a null check.
				return type.getFullyQualifiedName();
			} 
			return super.getText(element);
		}
	}
}
