package com.sylario.ndk.ojcf.launching.script;

import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Launch shortcut that runs a script file with a configuration of type
 * "EclipseOJCF.SCRIPT.launchConfigurationType", reusing one that already points at the file or
 * creating it on first launch.
 */
public class SCRIPTLaunchShortcut implements ILaunchShortcut {

	public void launch(ISelection selection, String mode) {
		IFile crefFile = null;
		// Only an IFile first element is launched; anything else leaves the file null and does
		// nothing.
		Object selected = ((IStructuredSelection) selection).getFirstElement();
		if (selected instanceof IFile) {
			crefFile = (IFile) selected;
		}
		launch(crefFile, mode);
	}

	public void launch(IEditorPart editor, String mode) {
		IEditorInput input = editor.getEditorInput();
		// Editor inputs that do not adapt to IFile give null, and no launch happens.
		IFile crefFile = input.getAdapter(IFile.class);
		launch(crefFile, mode);
	}

	protected void launch(IFile file, String mode) {
		if (file != null) {
			ILaunchConfiguration config = findLaunchConfiguration(file,
					getConfigurationType());

			if (config != null) {
				// A null config means creation failed or the user cancelled the dialog, so nothing
				// is launched.
				DebugUITools.launch(config, mode);
			}
		}
	}

	/**
	 * Returns the type of configuration this shortcut is applicable to.
	 * 
	 * @return the type of configuration this shortcut is applicable to
	 */
	protected ILaunchConfigurationType getConfigurationType() {
		ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
		return lm.getLaunchConfigurationType("EclipseOJCF.SCRIPT.launchConfigurationType");
	}

	/**
	 * Returns the configuration to use for launching the given file or
	 * <code>null</code> if none.
	 * 
	 * @param file
	 *            the file to launch
	 * @param configType
	 *            the type of configuration to launch
	 * @return the configuration to use for launching the given resource or
	 *         <code>null</code> if none
	 */
	protected ILaunchConfiguration findLaunchConfiguration(IFile file,
			ILaunchConfigurationType configType) {
		List<ILaunchConfiguration> candidateConfigs = getCandidateConfigs(file,
				configType);
		int candidateCount = candidateConfigs.size();

		// With no match, a new configuration is created and saved, so later launches of the same
		// file reuse it.
		if (candidateCount < 1) {
			return createConfiguration(file);
		}

		if (candidateCount == 1) {
			return ((ILaunchConfiguration) candidateConfigs.get(0));
		}

		// Prompt the user to choose a config. A null result means the user
		// cancelled the dialog, in which case this method returns null.
		ILaunchConfiguration config = chooseConfiguration(candidateConfigs);

		if (config != null) {
			return config;

		}

		return null;
	}

    /**
     * Returns a list of candidate configurations to use for launching the
     * given file. An empty list is returned if there are no existing
     * configurations for the given file.
     *
     * @param file the file to launch
     * @param configType the type of configuration to launch
     * @return a list of candidate configurations
     */ 
    protected List<ILaunchConfiguration> getCandidateConfigs(IFile file, ILaunchConfigurationType configType) {
            // If listing fails, the list may be empty or only partly filled, and the caller then
            // creates a new configuration.
            List<ILaunchConfiguration> candidateConfigs = Collections.emptyList();
            try {
                    ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(configType);
                    candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
                    for (ILaunchConfiguration config : configs) {
                            String fileName = config.getAttribute("EclipseOJCF.SCRIPT.file", "");
                            // Configurations are matched on the file's absolute OS path, so this
                            // must use the same form that createConfiguration stores.
                            if (fileName.equals(file.getLocation().toOSString())) {
                                    candidateConfigs.add(config);
                            }
                    }
            } catch (CoreException e) {
                    e.printStackTrace();
            }
            return candidateConfigs;
    }

	/**
	 * Create a configuration for the given file.
	 * 
	 * @param fileLaunched
	 *            the file to launch
	 * @return a new configuration
	 */
	protected ILaunchConfiguration createConfiguration(IFile fileLaunched) {
		ILaunchConfiguration config = null;
		try {
			ILaunchConfigurationType configType = getConfigurationType();
			// Generated names avoid clashes when several configurations come from files with the
			// same name.
			String launchConfigName = DebugPlugin.getDefault().getLaunchManager()
					.generateLaunchConfigurationName(fileLaunched.getName());
			// A null container makes this a local configuration rather than one saved as a file in
			// a project.
			ILaunchConfigurationWorkingCopy wc = configType.newInstance(null,
					launchConfigName);
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					fileLaunched.getProject().getName());
			// This key must stay identical to the one read in getCandidateConfigs, or saved
			// configurations will never be found again.
			wc.setAttribute("EclipseOJCF.SCRIPT.file", fileLaunched.getLocation().toOSString());
			DebugUITools.setLaunchPerspective(configType, "run", IDebugUIConstants.PERSPECTIVE_DEFAULT);
			config = wc.doSave();
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		return config;
	}

	/**
	 * Show a selection dialog that allows the user to choose one of the
	 * specified launch configurations. Return the chosen config, or
	 * <code>null</code> if the user cancelled the dialog.
	 * 
	 * @param configList
	 *            List of ILaunchConfigurations
	 * 
	 * @return ILaunchConfiguration or null
	 */
	protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configList) {
		IDebugModelPresentation labelProvider = DebugUITools
				.newDebugModelPresentation();
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(
				OJCFUI.shell, labelProvider);
		dialog.setElements(configList.toArray());
		dialog.setTitle("Script get Type Selection");
		dialog.setMessage("SCRIPT Messages");
		dialog.setMultipleSelection(false);
		int result = dialog.open();
		// The dialog is already closed here, so its label provider can be released before the
		// result is read.
		labelProvider.dispose();
		if (result == Window.OK) {
			return (ILaunchConfiguration) dialog.getFirstResult();
		}
		return null;
	}

}
