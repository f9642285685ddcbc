/*
 * Lets the user set the major and minor version of Java Card packages through a dialog. From a
 * structured selection, each selected package fragment gets its own dialog in turn; from a text
 * selection in an editor, the package holding the edited compilation unit is used.
 * setPackageVersion reads the current versions through OJCFCore and prefills a
 * PackageVersionDialog with them and the project's automatic-incrementation setting. It then
 * writes the entered values back until both setters report OK or the user cancels, and finally
 * saves the project property store.
 */
package com.sylario.ndk.ojcf.commands.handlers.jctools;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.preferences.JCPreferenceConstants;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;
import com.sylario.ndk.ojcf.ui.PackageVersionDialog;

import java.io.IOException;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class SetPackageVersionHandler extends AbstractHandler
{
    /**
     * Constructor
     */
    public SetPackageVersionHandler()
    {
        super();
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        //Get current window
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        
        //Get shell
        Shell shell = window.getShell();

        //Get the current selection and test if it is a structured selection
        ISelection selection = HandlerUtil.getCurrentSelectionChecked(event);
        // Structured selections may mix element kinds; anything that is not a package fragment is
        // skipped without a message.
        if (selection instanceof IStructuredSelection)
        {
            try
            {
                //Get the current structured selection
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                
                //Iterate on all selected objects
                Iterator<?> iter = structuredSelection.iterator();
                while (iter.hasNext())
                {
                    //Get the selected object
                    Object obj = iter.next();
                    
                    //Only packages are handled
                    if ( obj instanceof IPackageFragment )
                    {
                        //Cast to package
                        IPackageFragment packFrag = (IPackageFragment) obj;
                        
                        //Set the package version
                        setPackageVersion(shell, packFrag);
                    }
                }
            }
            catch (Exception e)
            {
                // The try encloses the whole loop, so an exception for one package stops the
                // remaining selected packages from being processed.
                MessageDialog.openError(shell, "Error", e.getMessage());
            }
        }
        else if (selection instanceof ITextSelection)
        {
            // A text selection means the command came from an editor: its resource is adapted to a
            // Java element, then to a compilation unit, whose parent is the package fragment.
            IEditorInput editorInput = HandlerUtil.getActiveEditorChecked(event).getEditorInput();
            IResource resource = ResourceUtil.getResource(editorInput);
            IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
            ICompilationUnit compilation = javaElement.getAdapter(ICompilationUnit.class);
            IPackageFragment packageFragment = compilation.getParent().getAdapter(IPackageFragment.class);

            if (packageFragment != null)
            {
                //Set the package version
                setPackageVersion(shell, packageFragment);
            }
            else
                MessageDialog.openError(shell, "Java Card™ Error", "The package does not exist");
        }

        // The command yields no result value.
        return null;
    }
    
    private void setPackageVersion(Shell shell, IPackageFragment packageFragment)
    {
        //Init propertyVersion
        String majorVersion = ""; //$NON-NLS-1$
        String minorVersion = ""; //$NON-NLS-1$

        //Get current versions
        IStatus status = OJCFCore.getMajorVersion(packageFragment);
        // The current version travels in the status message; on any non-OK status the field stays
        // an empty string, so the dialog starts blank.
        if (status.getSeverity() == IStatus.OK)
            majorVersion = status.getMessage();
        status = OJCFCore.getMinorVersion(packageFragment);
        if (status.getSeverity() == IStatus.OK)
            minorVersion = status.getMessage();
        
        //Get project preference
        JCProperty projectProperty = new JCProperty(packageFragment.getJavaProject().getProject());
        ScopedPreferenceStore store = projectProperty.getStore();
        
        //Create the dialog
        PackageVersionDialog inDialog = new PackageVersionDialog(shell,
                "Set Package Version", //$NON-NLS-1$
                "Enter package Version for " + "\"" + packageFragment.getElementName() + "\"" + " package", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                majorVersion, minorVersion,
                projectProperty.isPACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION());
        
        //Open the dialog
        while (inDialog.open() == InputDialog.OK)
        {
            // The loop ends only when the user cancels or both setters return OK; every other
            // outcome shows an error and opens the dialog again.
            majorVersion = inDialog.getMajorVersionValue();
            minorVersion = inDialog.getMinorVersionValue();
            // Both setters run even if the first fails, so one error dialog can show both
            // messages. A non-numeric or empty entry is reported and the dialog opens again.
            IStatus statusMajor, statusMinor;
            try
            {
                // Parsing happens inside each call, so with entries 2 and "x" setMajorVersion has
                // already been called with 2 when parsing "x" throws.
                statusMajor = OJCFCore.setMajorVersion(packageFragment, Integer.parseInt(majorVersion));
                statusMinor = OJCFCore.setMinorVersion(packageFragment, Integer.parseInt(minorVersion));
            }
            catch (NumberFormatException e)
            {
                MessageDialog.openError(shell, "Error", "Package versions must be numbers: " + e.getMessage());
                continue;
            }
            // Written on every pass that parsed, whether or not the setters succeeded; it reaches
            // disk only through save() below.
            store.setValue(JCPreferenceConstants.PACKAGE_VERSION_AUTOMATIQUE_INCREMENTATION, inDialog.getAutomaticIncrementationValue());
            if (statusMajor.getSeverity() == IStatus.OK && statusMinor.getSeverity() == IStatus.OK)    
                break; //If everything was OK, break
            MessageDialog.openError(shell, "Error", statusMajor.getMessage() + "\n" + statusMinor.getMessage());
        }
        try
        {
            // Runs whether the dialog ended with OK or with cancel; an IOException is only printed
            // to the console, not shown to the user.
            projectProperty.save();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
