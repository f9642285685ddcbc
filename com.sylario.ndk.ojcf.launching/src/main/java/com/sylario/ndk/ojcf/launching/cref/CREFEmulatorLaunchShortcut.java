/*
 * Launch shortcut for CREF that turns a selected file, a selected Java project, or an editor's
 * file into a CREF launch configuration and launches it. For a project, it uses a file named after
 * the project with ".vjc" at the project root, creating it empty if needed. Existing CREF
 * configurations are matched by comparing their stored CREF_FILE attribute with the file's OS
 * path: none creates and saves a new one, one is reused, and several open a selection dialog.
 * Paths containing a space are rejected with an error dialog before any lookup.
 */
package com.sylario.ndk.ojcf.launching.cref;

import com.sylario.ndk.ojcf.launching.core.IJavaCardLaunchConstants;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

@SuppressWarnings("restriction")
public class CREFEmulatorLaunchShortcut implements ILaunchShortcut
{
	public void launch(ISelection selection, String mode)
	{		
		IFile crefFile = null;

		// Assumes a structured selection and looks only at its first element.
		Object selected = ((IStructuredSelection) selection).getFirstElement();

		// Any other element type leaves crefFile null, and launch(IFile, String) then does
		// nothing.
		if (selected instanceof IFile) crefFile = (IFile)selected;
		if (selected instanceof IJavaProject)
		{
			IJavaProject javaProject = (IJavaProject)selected;
			crefFile = findCREFFile(javaProject);
		}
		launch(crefFile, mode);
	}

	public void launch(IEditorPart editor, String mode) 
	{
		IEditorInput input = editor.getEditorInput();
	    // getAdapter gives null when the editor input is not a file, so nothing is launched.
	    IFile crefFile = input.getAdapter(IFile.class);
		launch(crefFile, mode);
	}

	// Returns the project's ".vjc" file, creating it empty if it does not exist
	private IFile findCREFFile(IJavaProject javaProject)
	{
		IProject project = javaProject.getProject();

		// E.g. project "Wallet" gives "Wallet.vjc" at the project root.
		IFile crefFile = project.getFile(new Path(project.getName() + ".vjc"));
		if (crefFile.exists() == false)
		{	
			try
			{
				// If creation fails, the trace is printed and the handle is still returned, even
				// though the file does not exist.
				crefFile.create(new ByteArrayInputStream(new byte[0]), IResource.FORCE, null);
			}
			catch (CoreException e) {e.printStackTrace();}
		}
		return crefFile;
	}

	protected void launch(IFile file,String mode)
	{
		if (file != null)
		{
			String  fi = file.getLocation().toString();
			
			// Checks the absolute location string, so a space anywhere in the workspace or project
			// path blocks the launch.
			if (fi.contains(" ")) {
				MessageDialog.openError(null, "Failed to start CREF!","The Workspace path contains empty space");
				return;
			}

			ILaunchConfiguration config = findLaunchConfiguration(file, getConfigurationType());
	        if(config != null) {
	            try {
	                // A failure only prints the message to standard output; the user sees no
	                // dialog.
	                DebugUITools.launch(config,mode);
	            } catch(Exception e) {System.out.println("Error "+e.getMessage());}
	        }
		}
	}

	protected ILaunchConfigurationType getConfigurationType()
	{
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
        return lm.getLaunchConfigurationType(IJavaCardLaunchConstants.CREF_LAUNCH_CONFIG_TYPE);
	}
	
    protected ILaunchConfiguration findLaunchConfiguration(IFile file, ILaunchConfigurationType configType)
    {
        ILaunchConfiguration config = null;
        List<ILaunchConfiguration> candidateConfigs = getCandidateConfigs(file, configType);
        int candidateCount = candidateConfigs.size();

        // A new configuration is saved on first use, so later launches of the same file reuse it.
        if (candidateCount < 1)
            config = createConfiguration(file);
        else if (candidateCount == 1)
            config = (ILaunchConfiguration) candidateConfigs.get(0);
        else
        {
        	// Null when the dialog is cancelled, which launch(IFile, String) treats as nothing to
        	// run.
        	config = chooseConfiguration(candidateConfigs);
            if(config != null) return config;
        }
        return config;
    }
    
    protected List<ILaunchConfiguration> getCandidateConfigs(IFile file, ILaunchConfigurationType configType)
    {
		// If the launch manager throws, this empty list is returned, and the caller then creates a
		// new configuration.
		List<ILaunchConfiguration> candidateConfigs = Collections.emptyList();
		try
		{
			ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(configType);
			candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
			for (ILaunchConfiguration config : configs)
			{
				String fileName = config.getAttribute(IJavaCardLaunchConstants.CREF_FILE, "");
				// Exact string match on the OS path, so a configuration pointing at a moved file
				// no longer matches.
				if (fileName.equals(file.getLocation().toOSString())) 
				{
					candidateConfigs.add(config);
				}
			}
		}
		catch (CoreException e){e.printStackTrace();}
		return candidateConfigs;
    }
    
    protected ILaunchConfiguration createConfiguration(IFile file)
    {
		ILaunchConfiguration config = null;
		try
		{
			ILaunchConfigurationType configType = getConfigurationType();

			String launchConfigName = DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName(file.getName());
			// Null container: the configuration is stored locally rather than as a file in a
			// project.
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null, launchConfigName);

			// The project name lets the delegate's getJavaProject find the project when the
			// configuration runs.
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, file.getProject().getName());
			wc.setAttribute(IJavaCardLaunchConstants.CREF_FILE, file.getLocation().toOSString());

			// Makes run-mode launches of this type use the default perspective.
			DebugUITools.setLaunchPerspective(configType, ILaunchManager.RUN_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
			config = wc.doSave();
		} 
		catch (CoreException ce) {ce.printStackTrace();}
		return config;
    }

    protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configList)
    {
        IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(OJCFUI.shell, labelProvider);
        dialog.setElements(configList.toArray());
        dialog.setTitle("CREF get Type Selection");
        dialog.setMessage("CREF Messages");
        dialog.setMultipleSelection(false);
        int result = dialog.open();
        labelProvider.dispose();
        // 0 is the OK return code of the dialog; cancel or close gives null.
        if (result == 0) return (ILaunchConfiguration)dialog.getFirstResult();
        return null;
    }
}
