/*
 * Opens Eclipse property and preference dialogs on the Java Card project, tools and home-location
 * pages, either directly or after an error box, and refreshes a project before expanding given
 * files in the Project Explorer and Package Explorer. Every dialog is parented on one shell
 * captured when the class loads. The error variants open their dialog only when the error box
 * returns true. Both refresh overloads end in the array version, which refreshes the project first
 * and then updates whichever explorer views are open.
 */
package com.sylario.ndk.ojcf.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.ui.IPackagesViewPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;

	public class OJCFUI {
		
		
		/**
		 * Set once by the static block when the class is first loaded, so that first use must
		 * happen on the UI thread while a workbench window is active; later window changes are not
		 * picked up.
		 */
		public static Shell shell;
		static
		{
			shell = PlatformUI.getWorkbench().
			 													getActiveWorkbenchWindow().getShell();
		}
		
		public static void showJavaCardProjectProperty(IProject project)
		{
			// The same page id is both the page to select and the only page shown, so the dialog
			// holds just that page; the project is passed as the element and as page data.
			PreferenceDialog pd = PreferencesUtil.createPropertyDialogOn(shell,
					project, "com.sylario.ndk.ojcf.property.pages.JCProjectPropertyPage", //$NON-NLS-1$ 
					new String[] { "com.sylario.ndk.ojcf.property.pages.JCProjectPropertyPage" }, project); //$NON-NLS-1$
			pd.open();
		}
		
		public static void showJavaCardToolProperty(IProject project)
		{
		  PreferenceDialog pd = PreferencesUtil.createPropertyDialogOn(shell,
	                project, "com.sylario.ndk.ojcf.property.pages.JCToolsPropertyPage", //$NON-NLS-1$ 
	                new String[] { "com.sylario.ndk.ojcf.property.pages.JCToolsPropertyPage"}, project); //$NON-NLS-1$
	        pd.open();
		}
		
		public static void showJavaCardPreferences()
		{
			// Opens on the home location page and limits the preference tree to the two listed
			// pages; no page data is passed.
			PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(shell,
					"com.sylario.ndk.ojcf.preferences.pages.JCHomeLocationPage" , //$NON-NLS-1$
					new String[] { "com.sylario.ndk.ojcf.preferences.pages.JCHomeLocationPage","com.sylario.ndk.ojcf.preferences.pages.CardProfileManagementPreferences" }, //$NON-NLS-1$
					null);
			pd.open();
		}
		
		public static void showJavaCardProjectPropertyWithErrorMessage(IProject project)
		{
			// MessageDialog.open returns true only when the OK button is pressed, so closing the
			// box any other way skips the property dialog.
			boolean ok = MessageDialog.open(MessageDialog.ERROR, shell, "Java Card\u2122 Profile Error","Please go to Java Card property and select a valid CardProfile.", MessageDialog.NONE); //$NON-NLS-1$ //$NON-NLS-2$
			if(ok)
			{
				PreferenceDialog pd = PreferencesUtil.createPropertyDialogOn(shell,
					project, "com.sylario.ndk.ojcf.property.pages.JCProjectPropertyPage", //$NON-NLS-1$
					new String[] { "com.sylario.ndk.ojcf.property.pages.JCProjectPropertyPage" }, project); //$NON-NLS-1$
				pd.open();				
			}

		}

		public static void showJavaCardToolPropertyWithErrorMessage(IProject project) 
		{
			// Shows the same profile error text as the project variant, but OK leads to the tools
			// page instead.
			boolean ok = MessageDialog.open(MessageDialog.ERROR, shell, "Java Card\u2122 Profile Error","Please go to Java Card property and select a valid CardProfile.", MessageDialog.NONE); //$NON-NLS-1$ //$NON-NLS-2$
			if(ok)
			{
				PreferenceDialog pd = PreferencesUtil.createPropertyDialogOn(shell,
	                project, "com.sylario.ndk.ojcf.property.pages.JCToolsPropertyPage", //$NON-NLS-1$
	                new String[] {"com.sylario.ndk.ojcf.property.pages.JCToolsPropertyPage"}, project); //$NON-NLS-1$
				pd.open();				
			}
		}

		public static void showJavaCardPreferencesWithErrorMessage() 
		{
			boolean ok = MessageDialog.open(MessageDialog.ERROR, shell, "Java Card\u2122 Profile Home Error","Please go to Java Card preferences and select a compatible CardProfile home location.", MessageDialog.NONE); //$NON-NLS-1$ //$NON-NLS-2$
			if(ok)
			{
				PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(shell,
						"com.sylario.ndk.ojcf.preferences.pages.JCHomeLocationPage" , //$NON-NLS-1$
						new String[] { "com.sylario.ndk.ojcf.preferences.pages.JCHomeLocationPage", "com.sylario.ndk.ojcf.preferences.pages.CardProfileManagementPreferences" }, //$NON-NLS-1$ //$NON-NLS-2$
						null);
				pd.open();				
			}
		}

		
		public static void refreshAndExpandExplorerViewer(IWorkbenchWindow workbenchWindow, IFile  file )
		{
 		    // Wraps the single file in a one-element array so both overloads share one path.
 		    IFile[] files = new IFile[]{file};
 		    refreshAndExpandExplorerViewer( workbenchWindow,  files);
		}
		
		
		public static void refreshAndExpandExplorerViewer(IWorkbenchWindow workbenchWindow, IFile[] file )
		{

 		    try
			{
 		    	// The array must be non-empty; only the project of file[0] is refreshed, to full
 		    	// depth. A CoreException is printed and ignored, so the viewer updates below still
 		    	// run.
 		    	file[0].getProject().refreshLocal(IResource.DEPTH_INFINITE,null);
			}
			catch (CoreException e) 
			{
				e.printStackTrace();
			}
			
	  		// With a null window the project is still refreshed, but no view is touched.
	  		if(workbenchWindow != null)
	  		{
		     	// findView returns null when the view is not open in the active page; the matching
		     	// block below is then skipped, because casting null yields null.
		     	IViewPart projectNavigatorViewPart = workbenchWindow.getActivePage().findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
			    IViewPart packageNavigatorViewPart = workbenchWindow.getActivePage().findView("org.eclipse.jdt.ui.PackageExplorer"); //$NON-NLS-1$
		     	
			    IPackagesViewPart packageNavigator;
			    
			    packageNavigator = (IPackagesViewPart) packageNavigatorViewPart;
			    
			    final CommonNavigator projectNavigator = (CommonNavigator)projectNavigatorViewPart;
			    if(packageNavigator != null)
			    {
			    	TreeViewer packageViewer = packageNavigator.getTreeViewer();
				    for(int i=0;i<file.length;i++)
				    {
				    	// Each file is expanded one level, the tree refreshed, then expanded and
				    	// refreshed again, so three files cause six refreshes.
				    	packageViewer.expandToLevel(file[i],1);
				    	packageViewer.refresh();
				    	packageViewer.expandToLevel(file[i],1);
				    	packageViewer.refresh();
				    }
			    }
			    if(projectNavigator != null)
			    {
				    // Applies the same expand and refresh pattern to the Project Explorer's
				    // viewer.
				    CommonViewer projectViewer = projectNavigator.getCommonViewer();
				    for(int i=0;i<file.length;i++)
				    {
				    	projectViewer.expandToLevel(file[i],1);
				    	projectViewer.refresh();
				    	projectViewer.expandToLevel(file[i],1);
				    	projectViewer.refresh();
				    }
			    }
	  		}
		}

}
