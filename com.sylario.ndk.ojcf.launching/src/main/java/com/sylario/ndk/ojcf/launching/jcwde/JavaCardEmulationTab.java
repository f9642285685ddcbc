/*
 * Builds the Emulation tab of the JCWDE launch dialog, where the user sets the emulator port and
 * the T=0 or T=1 protocol. These values do not live in the launch configuration: initializeFrom
 * reads them from the project's JCProperty settings, and performApply writes them back there and
 * saves. The link to the tool properties page reloads them once that page has been shown. The
 * remembered configuration field ties these steps together, since the link handler has no
 * configuration of its own. The protocol buttons are enabled only when the project's card profile
 * reports the 2.2.2 tools, and isValid refuses a project without a compatible card profile.
 */
package com.sylario.ndk.ojcf.launching.jcwde;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;
import com.sylario.ndk.ojcf.launching.ActivatorLauncher;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * This class produces the JavaCardEmulationTab panel of the JCWDE launch
 * configuration window.
 */

public class JavaCardEmulationTab extends AbstractLaunchConfigurationTab {

  /**
   * Port as typed; performApply stores the text as a string without parsing it.
   */
  private Text                     portText;
  /**
   * Only t0Button's selection is saved, so choosing T=1 is stored as T=0 being false.
   */
  private Button       t0Button;
  private Button       t1Button;
  /**
   * Last configuration given to initializeFrom or performApply; the tool-properties link uses it
   * to find the project.
   */
  private ILaunchConfiguration configuration;

  /**
   * Creates the member controls and adds the listeners.
   * 
   * @param parent the composite to lay out
   */
@Override
  public void createControl(Composite parent) {
    Composite comp = new Composite(parent, SWT.NONE);
    comp.setLayout(new GridLayout());
    comp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
        | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));

    createVerticalSpacer(comp, 3);
    createPortComponents(comp);
    // The tab's page is this composite, so setControl must run before the dialog can show the tab.
    this.setControl(comp);
  }

  private void createPortComponents(Composite parent) {
    Font font = parent.getFont();

    Group portGroup = new Group(parent, SWT.NONE);
    portGroup.setText("Port Configuration:");
    portGroup.setFont(font);
    GridLayout mainLayout = new GridLayout();
    mainLayout.marginHeight = 5;
    mainLayout.marginWidth = 5;
    portGroup.setLayout(mainLayout);
    portGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Composite portNumComp = new Composite(portGroup, SWT.NONE);
    portNumComp.setFont(font);
    GridLayout portNUMLayout = new GridLayout();
    portNUMLayout.numColumns = 2;
    portNUMLayout.marginHeight = 5;
    portNUMLayout.marginWidth = 5;
    portNumComp.setLayout(portNUMLayout);
    portNumComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Label portLabel = new Label(portNumComp, SWT.NONE);
    portLabel.setText("Port Number: ");
    portLabel.setFont(font);

    portText = new Text(portNumComp, SWT.SINGLE | SWT.BORDER);
    portText.setFont(font);
    portText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Each edit refreshes the dialog's buttons and error message, which also re-runs isValid.
    portText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(ModifyEvent evt) {
        updateLaunchConfigurationDialog();
      }
    });

    Composite protoComp = new Composite(portGroup, SWT.NONE);
    protoComp.setFont(font);
    GridLayout protoLayout = new GridLayout();
    protoLayout.numColumns = 3;
    protoLayout.marginHeight = 5;
    protoLayout.marginWidth = 5;
    protoComp.setLayout(protoLayout);
    protoComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label protoLabel = new Label(protoComp, SWT.NONE);
    protoLabel.setText("Protocol: ");
    protoLabel.setFont(font);
   
    // Both radio buttons share protoComp, so SWT treats them as one group: selecting one clears
    // the other.
    t0Button = createRadioButton(protoComp, "T=0");
    t1Button = createRadioButton(protoComp, "T=1");
    
    // One listener serves both buttons, because either change only needs the dialog refreshed.
    SelectionListener selectionListener = new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent evt) {
        updateLaunchConfigurationDialog();
      }
    };
    
    t0Button.addSelectionListener(selectionListener);
    t1Button.addSelectionListener(selectionListener);

    final Link optionLink = new Link(portGroup, SWT.CENTER);
    optionLink.setText("<a>Configure the Java Card\u2122 Tool Properties</a>");
    optionLink.setVisible(true);
    optionLink.setFont(font);
    optionLink.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

    optionLink.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent evt) {
        if (evt.widget == optionLink) {
          try {
            // Relies on the configuration remembered by initializeFrom or performApply, not on an
            // argument of the event.
            IProject project = OJCFCore.getProject(configuration);
            if (project != null) {
              OJCFUI.showJavaCardToolProperty(project);
              // reload preference now
              updateProjectPreferences(configuration);
            }
          } catch (CoreException e) {
            MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
          }
        }
      }
    });
  }

  /**
   * Initializes its controls using the specified configuration. The
   * PordProperty view are also initialized.
   * 
   * @param configuration the ILaunchConfiguration to use to initialize the
   *          controls
   */
  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {
    // Kept so the link handler can look up the same project later.
    this.configuration = configuration;
    updateProjectPreferences(configuration);
  }

  @Override
  public String getName() {
    return "Emulation";
  }

  @Override
  public Image getImage() {
    return ActivatorLauncher.getImage("Icons/jcapplet_wiz_select_16.png");
  }

  /**
   * Fills the port field and the protocol buttons from the project's JCProperty values, or from
   * fixed fallbacks when the configuration names no project. On a CoreException the controls keep
   * whatever they showed before.
   */
  private void updateProjectPreferences(ILaunchConfiguration configuration) {
    String portNumber;
    boolean protocolT0;
    JCProperty projectProperty = null;
    try {
      IProject project = OJCFCore.getProject(configuration);
      if (project != null) {
        projectProperty = new JCProperty(project);
        portNumber = projectProperty.getJCWDE_CL_OPTIONS_p();
        protocolT0 = projectProperty.isJCWDE_CL_OPTIONS_t0();
      } else {
        // Fallbacks are only shown in the controls; nothing reaches the project store unless
        // performApply runs with a project.
        portNumber = "9025";
        protocolT0 = true;
      }
      // Setting the text fires the modify listener above, so the dialog refreshes while the values
      // load.
      portText.setText(portNumber);
      checkProtocol(configuration, protocolT0);
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * check protocol (T0 or T1) according to Java project / CardProfile.
   */
  private void checkProtocol(ILaunchConfiguration configuration, boolean protocolT0) {
    try {
      IProject configProject = OJCFCore.getProject(configuration);
      // The project is looked up again from the configuration rather than taken from the caller.
      if(isT1Capable(configProject)){
        t0Button.setEnabled(true);
        t0Button.setSelection(protocolT0);
        t1Button.setEnabled(true);
        t1Button.setSelection(!protocolT0);
      }else{
        t0Button.setEnabled(false);
        t0Button.setSelection(true);
        t1Button.setEnabled(false);
        t1Button.setSelection(false);
      }
    } catch (CoreException e) {
      MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
    }
  }

  /**
   * T1 is available for Java Card 2.2.2
   */
  private boolean isT1Capable(IProject configProject) {
    CardProfile cardProfile = OJCFCore.getCardProfile(configProject,false);
    // The version stays 0 when no card profile is found.
    int jcdkVersion = 0;
    if (cardProfile!=null){
      jcdkVersion = cardProfile.getJavaCardToolsVersion();
    }
    // only the 2.2.2 tools offer T=1
    if(jcdkVersion==CardProfile.JC_VERSION_2_2_2) {
      return true;
    }
    return false;
  }

  /**
   * Performs apply when requested
   * 
   * @param configuration the ILaunchConfigurationWorkingCopy to use for
   *          performing apply
   */
  @Override
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // Remembers the working copy too, so a later link click uses the configuration being edited.
    this.configuration = configuration;
    try {
      IProject project = OJCFCore.getProject(configuration);
      // With no project nothing is saved; the port and protocol then exist only in the controls.
      if (project != null) {
        JCProperty projectProperty = new JCProperty(project);
        IPreferenceStore store = projectProperty.getStore();

        // Values go straight into the project's store, and save() persists them; an IOException
        // from saving is shown in the same dialog as a project lookup failure.
        store.setValue("JCWDE_CL_OPTIONS_p", portText.getText());
        store.setValue("JCWDE_CL_OPTIONS_t0", t0Button.getSelection());
        projectProperty.save();
      }
    } catch (CoreException | IOException e) {
      MessageDialog.openError(getShell(), "Error Get Project", e.getMessage());
    }
  }

  /**
   * The values come from the project settings in initializeFrom, so a new configuration gets no
   * attributes from this tab.
   */
  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    // do nothing
  }

  /**
   * Only the card profile is checked here; the port text and protocol choice are not validated.
   */
  @Override
  public boolean isValid(ILaunchConfiguration launchConfig) {
    try {
      IProject project = OJCFCore.getProject(launchConfig);
      // The second argument is false here, the same as in isT1Capable.
      CardProfile cardProfile = OJCFCore.getCardProfile(project,false);
      if (cardProfile == null) {
        setErrorMessage("Java Card\u2122 Profile Error : Please go to Java Card property and select a valid CardProfile.");
        return false;
      } else {
        // check that the version of our Java Card tools for Card Manager e.g 2.1.1, 2.2.1, 2.2.2
        // is compatible with the CardProfile, e.g "2"
        if (!cardProfile.compareJavaCardToolsVersion("2")) {
          setErrorMessage("Java Card\u2122 Profile Error : JCWDE is not compatible with this Java Card\u2122 version.");
          return false;
        }
      }
    } catch (CoreException e) {
      setErrorMessage(e.getMessage());
      return false;
    }
    // Clears a message left by an earlier failed check, so the error goes away once the profile is
    // corrected.
    setErrorMessage(null);
    return true;
  }

}
