package com.sylario.ndk.ojcf;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;

/**
 * Property tester used in {@link org.eclipse.core.expressions.Expression}
 * e.g in menus.
 */
public class PropertyTester extends org.eclipse.core.expressions.PropertyTester{

    /**
     * Property names are matched exactly and case-sensitively in test; any other name makes the
     * test false.
     */
    protected static final String JCVERSION = "javacardversion"; //$NON-NLS-1$
    protected static final String JCEDITION = "isconnectededition"; //$NON-NLS-1$
    protected static final String JAVARESOURCE = "containsJavaResources"; //$NON-NLS-1$
    protected static final String JC_APPLET_TEXTEDITOR = "isjavacardapplettexteditor"; //$NON-NLS-1$

    /**
     * @param receiver -
     *            the receiver for the property being tested.
     * @param property -
     *            the property to test.
     * @param args -
     *            any extra arguments.
     * @param expectedValue - the expected value.
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // The property is compared with equals on itself, so a null property name throws instead
        // of testing false.
        if(property.equals(JCVERSION)) {
            return compareJCDKVersion(receiver, expectedValue);
        } else if(property.equals(JCEDITION)) {
            return isConnectedEdition(receiver);
        } else if(property.equals(JAVARESOURCE)) {
            return containsJavaResources(receiver);
        } else if(property.equals(JC_APPLET_TEXTEDITOR)) {
            return isJavacardAppletTextEditor(receiver);
        }
        // An unrecognised property is not an error; it simply tests false.
        return false;
    }

    /**
     * Checks that a package fragment contains java resources
     * @param receiver element to test
     * @return true if the package fragment contains java resources
     */
    private boolean containsJavaResources(Object receiver) {
        if (receiver instanceof IPackageFragment) {
            IPackageFragment packagefragment = (IPackageFragment) receiver;
            
            try {
                if (packagefragment == null) {
		    return false;
		}
                return packagefragment.containsJavaResources();
            } catch(JavaModelException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Tests the card profile associated with the resource represented by the given 
     * receiver, and returns <code>true</code> if it is a connected edition.
     *
     * @param receiver the resource
     * @return a boolean telling whether the card profile is a connected edition
     */
    private boolean isConnectedEdition(Object receiver) {
    	CardProfile cardprofile = null;
        try {
        	// Any exception while resolving the profile is swallowed and reads as false. This
        	// includes a receiver that adapts to no resource.
        	cardprofile = getCardProfile(receiver);
            if (cardprofile == null) {
            	return false;
	    }
	    return cardprofile.isConnectedEdition();
        } catch(Exception e) {
        	// do nothing, will return false
        }
        return false;
    }

    /**
     * Compares the Java Card tools version of the card profile with the specified version.
     *
     * @param receiver the resource
     * @param expectedValue the version to compare with
     * @return the result of the card profile version comparison
     */
    private boolean compareJCDKVersion(Object receiver, Object expectedValue) {
    	CardProfile cardprofile = null;
        try {
        	cardprofile = getCardProfile(receiver);
            if (cardprofile == null) {
		return false;
	    }
	    // A null expected value is compared as an empty string; see toString.
	    return cardprofile.compareJavaCardToolsVersion(toString(expectedValue));
        } catch(Exception e) {
        	// do nothing, return false
        }
        return false;
    }

    /**
     * 	Gets the card profile associated to the 
     * 	IResource represented by the given receiver.
     * 
     * @param receiver resource selected in the package explorer
     * @return the card profile associated to the receiver
     */
    private CardProfile getCardProfile(Object receiver) {
        // Only adaptable receivers can yield a profile; anything else gives null.
        if (receiver instanceof IAdaptable) {
            IAdaptable adaptable = (IAdaptable) receiver;
            // If the adapter returns null, getProject throws here; both callers catch it and
            // answer false.
            IResource resource = adaptable.getAdapter(IResource.class);
            // The second flag is false here, whereas the command handlers pass true.
            return OJCFCore.getCardProfile(resource.getProject(), false);
        }
        return null;
    }

    /**
     * Check if the active editor contains Javacard applet
     * @param element selection to test
     * @return true if the edited resource contains Javacard applet
     */
    @SuppressWarnings("restriction")
    private boolean isJavacardAppletTextEditor(Object element) {

        // early exit
        if(!(element instanceof ITextSelection)) {
            return false;
        }

        // The receiver only gates on being a text selection. The actual test reads the active
        // editor of the active window, so a missing window, page or editor yields false.
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (workbenchWindow == null) {
	    return false;
	}
        IWorkbenchPage page = workbenchWindow.getActivePage();
        if (page == null) {
	    return false;
	}
        IEditorPart part = page.getActiveEditor();
        if (part == null) {
	    return false;
	}
        IEditorInput editorInput = part.getEditorInput();
        IResource resource = ResourceUtil.getResource(editorInput);
        if (resource == null) {
	    return false;
	}
        String extension = resource.getFileExtension();
        if (extension == null) {
	    return false;
	}
        // Only files with the exact extension "java" are examined; the comparison is
        // case-sensitive.
        if (!extension.equals("java")) { //$NON-NLS-1$
	    return false;
	}
        IJavaElement javaElement = resource.getAdapter(IJavaElement.class);
        ICompilationUnit[] compilUnits;
        try {
            compilUnits = OJCFCore.getJavaElementJCApplets(javaElement);
            // The editor must hold at least one Java Card applet and also belong to a Java Card
            // project.
            if (compilUnits == null || compilUnits.length <= 0) {
		return false;
	    }
            try {
                return OJCFCore.isJavaCardProject(resource);
            } catch (CoreException e) {
                return false;
            }
        } catch(JavaModelException ex) {
        	// do nothing
        }
        return false;
    }

    /**
     * Null becomes an empty string, so callers never pass null on.
     */
    protected String toString(Object expectedValue) {
        return expectedValue == null ? "" : expectedValue.toString(); //$NON-NLS-1$
    }
}
