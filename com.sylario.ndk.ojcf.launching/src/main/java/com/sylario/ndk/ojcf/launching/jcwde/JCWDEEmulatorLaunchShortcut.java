package com.sylario.ndk.ojcf.launching.jcwde;

import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.ui.JCAppletSelectionDialog;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * This class doesn't take any input argument. It searches for all JavaCardlet
 * linking to the its corresponding instance. If only one java cardlet it
 * provides it to an instance of launching JavaCard Tool Support. If there are
 * more than one java cardlet an Eclipse dialog pops up inviting the user to
 * select a java cardlet from among the presented ones.
 */
public class JCWDEEmulatorLaunchShortcut implements ILaunchShortcut {

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.jface.viewers.ISelection
   * , java.lang.String)
   */
  @Override
  public void launch(ISelection selection, String mode) {
    IStructuredSelection sselection = (IStructuredSelection) selection;
    IJavaElement javaElem = this.getJavaElement(sselection);
    ICompilationUnit[] jcapplets;
    try {
      jcapplets = OJCFCore.getJavaElementJCApplets(javaElem);
      this.launch(jcapplets, mode);
    } catch (JavaModelException e) {
      // A failed applet lookup is only logged; nothing is launched and no dialog is shown.
      e.printStackTrace();
    }

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.eclipse.debug.ui.ILaunchShortcut#launch(org.eclipse.ui.IEditorPart,
   * java.lang.String)
   */
  @Override
  public void launch(IEditorPart editor, String mode) {
    IEditorInput input = editor.getEditorInput();
    IJavaElement javaElem = input.getAdapter(IJavaElement.class);

    // check that the current element is a compilation unit
    if ((javaElem != null) && (javaElem.getElementType() == IJavaElement.COMPILATION_UNIT)) {
      ICompilationUnit cunit = (ICompilationUnit) javaElem;
      try {
        // From an editor, a unit that is not an applet is ignored silently, with no error dialog.
        if (OJCFCore.isJavacardApplet(cunit)) {
          ICompilationUnit[] cunits = { cunit };
          this.launch(cunits, mode);
        }
      } catch (JavaModelException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Launches a configuration for the given type name.
   */
  protected void launch(ICompilationUnit[] cunits, String mode) {
    ICompilationUnit cunit = null;

    if (cunits != null && cunits.length != 0) {
      // Several applets need the user to pick one. A single applet is used without asking.
      if (cunits.length > 1) {
        try {

          SelectionDialog dialog = new JCAppletSelectionDialog(OJCFUI.shell, cunits);
          if (dialog.open() == Window.OK) {
            Object[] resultArray = dialog.getResult();
            if (resultArray != null && resultArray.length > 0) {
              cunit = (ICompilationUnit) resultArray[0];
            }
          }
        } catch (JavaModelException e) {
          e.printStackTrace();
        }
      } else {
        cunit = cunits[0];
      }
    }
    // cunit stays null for a null or empty array, and also when the chooser is cancelled or
    // returns nothing, so all of these end in the same error dialog.
    if (cunit != null) {
      IType selectedType = cunit.findPrimaryType();
      ILaunchConfiguration config = this.findLaunchConfiguration(selectedType,
          this.getConfigurationType());
      // Null means saving a new configuration failed or the user cancelled the configuration
      // chooser, so nothing is launched.
      if (config != null) {
        DebugUITools.launch(config, mode);
      }
    } else {
      MessageDialog.openError(OJCFUI.shell, "Launch Error", "Selection does not contain Cardlet "); //$NON-NLS-1$
    }
  }

  /**
   * Returns a Java class to run or <code>null</code>
   */
  protected IJavaElement getJavaElement(IStructuredSelection selection) {
    if (selection != null && !selection.isEmpty()) {
      Object obj = selection.getFirstElement();
      if (obj instanceof IAdaptable) {

        IAdaptable adaptable = (IAdaptable) obj;
        IJavaElement jelem = null;
        jelem = adaptable.getAdapter(IJavaElement.class);
        if (jelem == null) {
          // if the adapter is not found, try to get the IResource
          IResource resource = adaptable.getAdapter(IResource.class);
          if (resource != null && resource.getType() != IResource.ROOT) {
            // Climbs one level per pass and tries each ancestor's adapter. It stops at the first
            // hit or once the project itself has been tried, which is why the workspace root is
            // excluded above.
            while (jelem == null && resource.getType() != IResource.PROJECT) {
              resource = resource.getParent();
              jelem = resource.getAdapter(IJavaElement.class);
            }
            if (jelem == null) {
              // This falls back to the JDT model. For a project it yields its Java project; for
              // other resources it may give null.
              jelem = JavaCore.create(resource);
            }
          }
        }
        return jelem;
      }
    }
    return null;
  }

  /**
   * Searches for applet type for the launch configuration type
   */
  protected ILaunchConfiguration findLaunchConfiguration(IType type,
      ILaunchConfigurationType configType) {

    List<ILaunchConfiguration> candidateConfigs = getCandidateConfigs(type, configType);
    int candidateCount = candidateConfigs.size();
    // No match creates and saves a new configuration, one match is reused without asking, and
    // several matches prompt the user.
    if (candidateCount < 1) {
      return this.createConfiguration(type);
    } else if (candidateCount == 1) {
      return candidateConfigs.get(0);
    } else {
      // Prompt the user to choose a config. A null result means the user
      // cancelled the dialog, in which case this method returns null,
      // since cancelling the dialog should also cancel launching anything.
      ILaunchConfiguration config = chooseConfiguration(candidateConfigs);
      if (config != null) {
        return config;
      }
    }

    return null;
  }

  /**
   * Creates a configuration for the given type name.
   */
  protected ILaunchConfiguration createConfiguration(IType type) {
    ILaunchConfiguration config = null;
    try {
      ILaunchConfigurationType configType = getConfigurationType();
      // The launch manager makes the name unique among existing configurations, so another
      // configuration for the same type gets a distinct name.
      String launchConfigName = DebugPlugin.getDefault().getLaunchManager()
          .generateLaunchConfigurationName(type.getElementName());
      // A null container stores the configuration in workspace metadata rather than in a project
      // file.
      ILaunchConfigurationWorkingCopy wc = configType.newInstance(null, launchConfigName);
      // These two attributes are exactly the ones getCandidateConfigs compares, so the next launch
      // of the same type reuses this configuration.
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, type.getJavaProject()
          .getElementName());
      wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
          type.getFullyQualifiedName());
      // These set the perspective for the whole configuration type, in both run and debug modes,
      // not only for this configuration.
      DebugUITools
          .setLaunchPerspective(configType, ILaunchManager.RUN_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
      DebugUITools
          .setLaunchPerspective(configType, ILaunchManager.DEBUG_MODE, IDebugUIConstants.PERSPECTIVE_DEFAULT);
      // On CoreException config stays null, which callers treat as nothing to launch.
      config = wc.doSave();
    } catch (CoreException ce) {
      ce.printStackTrace();
    }
    return config;
  }

  /**
   * Returns the JCWDE launching configuration type.
   * 
   * @return JCWDE EclipseOJCF.JCWDE.launchConfigurationType
   */
  protected ILaunchConfigurationType getConfigurationType() {
    ILaunchManager lm = DebugPlugin.getDefault().getLaunchManager();
    // The launch manager returns null for an id that is not registered.
    return lm.getLaunchConfigurationType("EclipseOJCF.JCWDE.launchConfigurationType");
  }

  /**
   * Returns the launch configurations of the given configuration type whose
   * project and main type match the given type. Returns an empty list if
   * none match.
   */
  protected List<ILaunchConfiguration> getCandidateConfigs(IType type,
      ILaunchConfigurationType configType) {
    // Find configs of the right type with a matching environment
    List<ILaunchConfiguration> candidateConfigs = Collections.emptyList();
    try {
      ILaunchConfiguration[] configs = DebugPlugin.getDefault().getLaunchManager()
          .getLaunchConfigurations(configType);
      candidateConfigs = new ArrayList<ILaunchConfiguration>(configs.length);
      for (ILaunchConfiguration config : configs) {
        // test if the config is relevant
        String projectName = config.getAttribute(
            IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
        String appletName = config.getAttribute(
            IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""); //$NON-NLS-1$

        // Both the project name and the fully qualified type name must match exactly.
        if (projectName.equals(type.getJavaProject().getElementName())
            && appletName.equals(type.getFullyQualifiedName())) {
          candidateConfigs.add(config);
        }
      }
      return candidateConfigs;
    } catch (CoreException e) {
      // After a CoreException the caller gets an empty or partly filled list, so
      // findLaunchConfiguration may create a new configuration.
      e.printStackTrace();
    }
    return candidateConfigs;
  }

  /**
   * Show a selection dialog that allows the user to choose one of the
   * specified launch configurations. Return the chosen config, or
   * <code>null</code> if the user cancelled the dialog.
   */
  protected ILaunchConfiguration chooseConfiguration(List<ILaunchConfiguration> configList) {
    IDebugModelPresentation labelProvider = DebugUITools.newDebugModelPresentation();
    ElementListSelectionDialog dialog = new ElementListSelectionDialog(OJCFUI.shell, labelProvider);
    dialog.setElements(configList.toArray());
    dialog.setTitle("JCWDE get Type Selection");
    dialog.setMessage("JCWDE Messages");
    dialog.setMultipleSelection(false);
    int result = dialog.open();
    // open() blocks until the dialog closes, so the label provider can be disposed before the
    // result is read.
    labelProvider.dispose();
    if (result == Window.OK) {
      return (ILaunchConfiguration) dialog.getFirstResult();
    }
    return null;
  }

}
