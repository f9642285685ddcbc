/*
 * Builds a per-project property page that edits command-line options for the Java Card APDU tool,
 * converter, CREF and JCWDE, using field editors bound to a store obtained from JCProperty.
 * createFieldEditors builds four tabs, each filled by a create*Control method that registers its
 * editors with addField. initialize then calls updatePageControls, which reads the project's
 * CardProfile to dispose or rebuild tabs and enable or disable version-dependent options before
 * the editors load. A listener on the store re-runs initialize when "card_profile_id" changes.
 * Editor changes and performOk both go through validatePage, and the two password editors keep
 * their values through JCProperty's secret methods.
 */
package com.sylario.ndk.ojcf.property.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.core.preferences.JCProperty;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

public class JCToolsPropertyPage extends FieldEditorPreferencePage implements
        IWorkbenchPropertyPage {

    /**
     * Along with exp and jca, validatePage requires at least one of these converter output
     * checkboxes to be selected.
     */
    private BooleanFieldEditor cap;

    private BooleanFieldEditor exp;

    private BooleanFieldEditor jca;

    /**
     * validatePage rejects the combination of this checkbox with cap.
     */
    private BooleanFieldEditor mask;

    private StringFieldEditor hostnameField;

    /**
     * Each of these three port editors must hold only ASCII digits, as checked by validateIsDigits
     * in validatePage.
     */
    private StringFieldEditor portNumberFieldAPDUTool;

    private StringFieldEditor portNumberFieldCREF;

    private StringFieldEditor portNumberFieldJCWDE;

    /**
     * The checked state of this editor decides whether keystore, storepass, alias and passkey are
     * enabled, and whether validatePage requires them to be non-empty.
     */
    private BooleanFieldEditor sign;

    private StringFieldEditor keystore;

    private StringFieldEditor storepass;

    private StringFieldEditor alias;

    private StringFieldEditor passkey;

    /**
     * Shared parent of the sign and signing editors, passed as the parent argument whenever their
     * enabled state changes.
     */
    private Composite converterSignaturePreferences;

    /**
     * Parent of protocolFieldCREF, kept so updatePageControls can enable or disable that radio
     * group.
     */
    private Composite CREFPreferencesExtraOptionJC3;

    /**
     * Set by the workbench through setElement and resolved to a project by getProject.
     */
    private IAdaptable element;

    /**
     * Kept so that updatePageControls can add tabs again after they have been disposed.
     */
    private org.eclipse.swt.widgets.TabFolder tabFolder;

    /**
     * Disposed for JC 3 tool profiles and replaced by a new TabItem when a later profile needs it
     * again, so a disposed instance can remain here.
     */
    private TabItem tabItemJCWDE;

    /**
     * Expandable "Since Java Card 3.0.0" section of the CREF tab; it is disposed together with
     * that tab, hence the isDisposed checks before use.
     */
    private ExpandableComposite CREFPreferencesJC3;

    /**
     * Reassigned each time the CREF tab is rebuilt, so it always points at the most recently
     * created radio group.
     */
    private RadioGroupFieldEditor protocolFieldCREF;

    /**
     * Expandable "Since Java Card 3.0.0" section of the converter tab that holds the signing
     * options.
     */
    private ExpandableComposite converterPreferencesJC3;

    private BooleanFieldEditor protocolFieldAPDUTool;

    /**
     * Parent of the APDU tool editors, needed as the parent argument when toggling
     * protocolFieldAPDUTool.
     */
    private Composite APDUToolInterPreferences;

    private BooleanFieldEditor protocolFieldJCWDE;

    /**
     * Parent of the JCWDE editors; reassigned whenever the JCWDE tab is rebuilt.
     */
    private Composite JCWDEInterPreferences;

    private TabItem tabItemCREF;

    /**
     * Project-scoped store from jcProperty; it becomes the page's preference store, so every
     * editor added with addField reads and writes here.
     */
    private IPreferenceStore store;

    /**
     * Created in createFieldEditors before any editor exists, because SecretFieldEditor uses it
     * while loading and storing.
     */
    private JCProperty jcProperty;

    /**
     * A masked password field, loaded from and stored to the project's secure storage node
     * (JCProperty.getSecret), never to the project settings file.
     */
    private class SecretFieldEditor extends StringFieldEditor {

        /**
         * The super constructor creates the text control, so the echo char can only be set
         * afterwards.
         */
        SecretFieldEditor(String name, String labelText, Composite parent) {
            super(name, labelText, parent);
            getTextControl(parent).setEchoChar('*');
        }

        /**
         * Reads the value through jcProperty's secret lookup by preference name instead of through
         * the preference store.
         */
        @Override
        protected void doLoad() {
            setStringValue(jcProperty.getSecret(getPreferenceName()));
        }

        /**
         * Restoring defaults clears the field instead of reading a default from any store.
         */
        @Override
        protected void doLoadDefault() {
            setStringValue("");
        }

        /**
         * Writes through jcProperty's secret setter; an exception is caught and shown in an error
         * dialog, so it does not escape doStore.
         */
        @Override
        protected void doStore() {
            try {
                jcProperty.setSecret(getPreferenceName(), getStringValue());
            } catch (Exception e) {
                MessageDialog.openError(getShell(), "Secure storage", e.getMessage());
            }
        }
    }

    /**
     * GRID style makes the base page lay each field editor out in a grid row of label and control.
     */
    public JCToolsPropertyPage() {
        super(FieldEditorPreferencePage.GRID);
        setDescription("Set JavaCard\u2122 Tools properties");
    }

    /**
     * Returns whatever the workbench last passed to setElement, or null before that.
     */
    @Override
    public IAdaptable getElement() {
        return element;
    }

    @Override
    public void setElement(IAdaptable element) {
        this.element = element;
    }

    /**
     * Returns the element itself when it is an IProject, otherwise the project of its IResource
     * adapter, and null when neither applies.
     */
    private IProject getProject() {
        IAdaptable adaptable = getElement();

        if (adaptable != null) {
            if (adaptable instanceof IProject) {
                return (IProject) adaptable;
            } else {
                IResource resource = adaptable
                        .getAdapter(IResource.class);
                if (resource != null) {
                    return resource.getProject();
                }
            }
        }

        return null;
    }

    /**
     * Creates the field editors. Field editors are abstractions of the common
     * GUI blocks needed to manipulate various types of preferences. Each field
     * editor knows how to save and restore itself.
     */
    protected void createFieldEditors() {
        // Frames the tabs in a group titled with the project name; this dereferences getProject()
        // directly.
        Group pageWindow =
                new Group(getFieldEditorParent(), SWT.NONE);
        pageWindow.setLayout(new GridLayout());
        GridData ggdFrame = new GridData(GridData.FILL_BOTH);
        pageWindow.setLayoutData(ggdFrame);
        pageWindow.setText(" Project Name : " + getProject().getName() + " ");

        // Must come before the tabs are built: the secret editors created inside them call
        // jcProperty when they load.
        jcProperty = new JCProperty(getProject());

        store = jcProperty.getStore();

        // Binding the page to the project store means the base initialize hands this store to each
        // editor, so values are per project.
        setPreferenceStore(store);

        // Re-runs initialize when the card profile preference changes, so tab visibility,
        // enablement and loaded values follow the new profile.
        store.addPropertyChangeListener(new IPropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("card_profile_id")) {
                    initialize();
                }
            }
        });

        tabFolder =
                new org.eclipse.swt.widgets.TabFolder(pageWindow, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_BOTH);
        tabFolder.setLayoutData(gd);

        // Tabs are created in the order APDU Tool (0), Converter (1), CREF (2), JCWDE (3);
        // updatePageControls relies on this order when it puts CREF back at index 2.
        TabItem tabItemAPDUTool = new TabItem(tabFolder, SWT.NONE);
        tabItemAPDUTool.setText("APDU Tool");
        tabItemAPDUTool.setControl(createAPDUToolControl(tabFolder));

        TabItem tabItemConverter = new TabItem(tabFolder, SWT.NONE);
        tabItemConverter.setText("Converter");
        tabItemConverter.setControl(createConverterControl(tabFolder));

        tabItemCREF = new TabItem(tabFolder, SWT.NONE);
        tabItemCREF.setText("CREF");
        tabItemCREF.setControl(createCREFControl(tabFolder));

        tabItemJCWDE = new TabItem(tabFolder, SWT.NONE);
        tabItemJCWDE.setText("JCWDE");
        tabItemJCWDE.setControl(createJCWDEControl(tabFolder));

    }

    /**
     * The store listener can fire after the page's widgets are disposed, so this check skips all
     * work then. updatePageControls runs before super.initialize so that editors created by
     * rebuilt tabs are added first and then get the store and their values in the base pass.
     */
    @Override
    protected void initialize() {
        if (!getFieldEditorParent().isDisposed()) {
            updatePageControls();
            super.initialize();
        }
    }

    /**
     * Applies the project's card profile to the page: which tabs exist and which version-specific
     * editors are enabled. With no profile, nothing changes.
     */
    private void updatePageControls() {
        CardProfile cardProfile = OJCFCore.getCardProfile(getProject(), false);

        if (cardProfile != null) {
            int jcdkVersion = cardProfile.getJavaCardToolsVersion();

            // Activate proper TAB
            if (cardProfile.compareJavaCardToolsVersion("3")) {
                // JCWDE is dropped for JC 3 tools; its field editors stay in the page's editor
                // list.
                tabItemJCWDE.dispose();

                // CREFPreferencesJC3 can be null or disposed when the CREF tab was removed for a
                // connected edition profile.
                if (CREFPreferencesJC3 != null
                        && !CREFPreferencesJC3.isDisposed()) {
                    CREFPreferencesJC3.setEnabled(true);
                    protocolFieldCREF.setEnabled(true,
                            CREFPreferencesExtraOptionJC3);
                }
            } else {
                // JC 2.2.X
                if (tabItemJCWDE != null && tabItemJCWDE.isDisposed()) {
                    // The rebuilt tab is appended at the end and its builder registers new JCWDE
                    // editors and overwrites the JCWDE fields.
                    tabItemJCWDE = new TabItem(tabFolder, SWT.NONE);
                    tabItemJCWDE.setText("JCWDE");
                    tabItemJCWDE.setControl(createJCWDEControl(tabFolder));
                }

                if (CREFPreferencesJC3 != null
                        && !CREFPreferencesJC3.isDisposed()) {
                    CREFPreferencesJC3.setEnabled(false);
                    protocolFieldCREF.setEnabled(false,
                            CREFPreferencesExtraOptionJC3);
                    // Always disabled out so load default
                    protocolFieldCREF.loadDefault();
                }
            }

            // Connected edition profiles have no CREF tab. Other profiles rebuild it when it was
            // disposed.
            if (cardProfile.isConnectedEdition()) {
                // Remove CREF tab
                tabItemCREF.dispose();
            } else if (tabItemCREF != null && tabItemCREF.isDisposed()) {
                // Index 2 puts CREF after APDU Tool and Converter. If JCWDE is present it moves to
                // index 3; if not, CREF simply becomes the last tab.
                tabItemCREF = new TabItem(tabFolder, SWT.NONE, 2);
                tabItemCREF.setText("CREF");
                tabItemCREF.setControl(createCREFControl(tabFolder));
            }

            // Activation or not of SmartCard signature
            if (cardProfile.compareJavaCardConverterVersion("3")) {
                sign.setEnabled(true, converterSignaturePreferences);
                converterPreferencesJC3.setEnabled(true);
            } else {
                // Otherwise signing is disabled and reset to its default, so a hidden value cannot
                // keep signing on.
                if (converterPreferencesJC3 != null
                        && !converterPreferencesJC3.isDisposed()) {
                    // Disable smart card signing
                    converterPreferencesJC3.setEnabled(false);
                    sign.setEnabled(false, converterSignaturePreferences);
                    sign.loadDefault();
                }
            }

            // Since JDK 2.2.2 apdutool & jcwde can run T=0 single interface
            if (jcdkVersion < CardProfile.JC_VERSION_2_2_2) {
                protocolFieldAPDUTool.setEnabled(false,
                        APDUToolInterPreferences);
                protocolFieldJCWDE.setEnabled(false, JCWDEInterPreferences);
            } else {
                protocolFieldAPDUTool
                        .setEnabled(true, APDUToolInterPreferences);
                protocolFieldJCWDE.setEnabled(true, JCWDEInterPreferences);
            }

            // Enabled or disabled signature preference
            boolean signature = sign.getBooleanValue();
            keystore.setEnabled(signature, converterSignaturePreferences);
            storepass.setEnabled(signature, converterSignaturePreferences);
            alias.setEnabled(signature, converterSignaturePreferences);
            passkey.setEnabled(signature, converterSignaturePreferences);
        }
    }

    /**
     * Called by the page's field editors when a value changes. The signing editors are first
     * re-enabled or disabled from the sign checkbox, then the event is passed to the base page
     * only when every check in validatePage passes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {

        boolean signature = sign.getBooleanValue();
        keystore.setEnabled(signature, converterSignaturePreferences);
        storepass.setEnabled(signature, converterSignaturePreferences);
        alias.setEnabled(signature, converterSignaturePreferences);
        passkey.setEnabled(signature, converterSignaturePreferences);

        if (validatePage()) {
            super.propertyChange(event);
        }
    }

    /**
     * Clears any previous message, then runs the checks in a fixed order; the first failing check
     * sets its message and returns false, so only one error is shown at a time.
     */
    private boolean validatePage() {

        setErrorMessage(null);

        // APDUTool Validation
        if (!validateIsDigits(portNumberFieldAPDUTool.getStringValue())) {
            setErrorMessage("Please enter a valid port number for APDU Tool");
            return false;
        }

        // Converter Validation
        if (!cap.getBooleanValue() && !exp.getBooleanValue()
                && !jca.getBooleanValue()) {
            setErrorMessage("You must select at least one output file");
            return false;
        }

        if (cap.getBooleanValue() && mask.getBooleanValue()) {
            setErrorMessage("You can not generate CAP and mask at the same time");
            return false;
        }

        // CREF Validation
        if (!validateIsDigits(portNumberFieldCREF.getStringValue())) {
            setErrorMessage("Please enter a valid port number for CREF");
            return false;
        }

        // JCWDE Validation
        if (!validateIsDigits(portNumberFieldJCWDE.getStringValue())) {
            setErrorMessage("Please enter a valid port number for JCWDE");
            return false;
        }

        // Signature Validation
        boolean signature = sign.getBooleanValue();

        if (signature && keystore.getStringValue().isEmpty()) {
            setErrorMessage("Keystore can not be empty");
            return false;
        }

        if (signature && storepass.getStringValue().isEmpty()) {
            setErrorMessage("Keystore password can not be empty");
            return false;
        }

        if (signature && alias.getStringValue().isEmpty()) {
            setErrorMessage("Keystore alias can not be empty");
            return false;
        }

        if (signature && passkey.getStringValue().isEmpty()) {
            setErrorMessage("Alias password can not be empty");
            return false;
        }

        return true;
    }

    /**
     * Returning false keeps the dialog open with the message set by validatePage; on success the
     * base page tells each editor to store its value, and the secret editors write through
     * jcProperty.
     */
    @Override
    public boolean performOk() {
        if (!validatePage()) {
            return false;
        }

        // persist the new preferences
        return super.performOk();
    }

    /**
     * Checks that each character is one of the ten ASCII digits, with no length or range limit.
     * Example: "9025" gives true, "90a5" gives false at index 2, and "" gives true because the
     * loop never runs.
     */
    private boolean validateIsDigits(String value) {

        for (int i = 0; i < value.length(); i++) {
            if ("0123456789".indexOf(value.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the APDU tool tab and registers its editors. Editors are parented on
     * APDUToolInterPreferences so that composite can be passed when protocolFieldAPDUTool is
     * toggled.
     */
    private Control createAPDUToolControl(Composite parent) {
        // //////////////////////////////
        // APDU Tool configuration Tab //
        // //////////////////////////////

        // Main Page Settings
        Composite APDUToolpage =
                new Composite(parent, SWT.NONE);
        APDUToolpage.setLayout(new GridLayout());
        APDUToolpage.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite APDUToolDescription =
                new Composite(APDUToolpage, SWT.NONE);
        // Create layout for the description
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 10;
        APDUToolDescription.setLayout(gridLayout);

        Label APDUToolLabelDescription =
                new Label(APDUToolDescription, SWT.NONE);
        APDUToolLabelDescription.setText("Set Java Card APDU Tool preferences");

        Composite APDUToolPreferences =
                new Composite(APDUToolpage, SWT.NONE);
        APDUToolPreferences.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayoutCREFpage = new GridLayout();
        gridLayoutCREFpage.marginLeft = 10;
        APDUToolPreferences.setLayout(gridLayoutCREFpage);

        APDUToolInterPreferences =
                new Composite(APDUToolPreferences, SWT.NONE);
        APDUToolInterPreferences.setLayoutData(new GridData(GridData.FILL_BOTH));

        hostnameField =
                new StringFieldEditor(
                        "APDU_TOOL_CL_OPTIONS_h",
                        "Specifies the host name on which the TCP/IP socket port is found (default: 127.0.0.1):",
                        APDUToolInterPreferences);
        addField(hostnameField);

        portNumberFieldAPDUTool =
                new StringFieldEditor(
                        "APDU_TOOL_CL_OPTIONS_p",
                        "Specifies a TCP/IP socket port other than the default port (which is 9025):",
                        APDUToolInterPreferences);
        addField(portNumberFieldAPDUTool);

        addField(new BooleanFieldEditor(
                "APDU_TOOL_CL_OPTIONS_noatr",
                "Suppresses outputting an ATR (answer to reset)",
                APDUToolInterPreferences));
        addField(new BooleanFieldEditor(
                "APDU_TOOL_CL_OPTIONS_nobanner",
                "Suppresses all banner messages", APDUToolInterPreferences));

        // Kept in a field so updatePageControls can enable it only for tools version
        // JC_VERSION_2_2_2 and above.
        protocolFieldAPDUTool =
                new BooleanFieldEditor(
                        "APDU_TOOL_CL_OPTIONS_t0",
                        "Runs T=0 single interface. (Since JC 2.2.2)",
                        APDUToolInterPreferences);
        addField(protocolFieldAPDUTool);

        return APDUToolpage;
    }

    /**
     * Builds the converter tab: general converter options at the top and a JC3 expandable section
     * holding the signing editors.
     */
    private Control createConverterControl(Composite parent) {
        // //////////////////////////////
        // Classic Converter Tab //
        // //////////////////////////////

        Composite converterPage =
                new Composite(parent, SWT.NONE);
        converterPage.setLayout(new GridLayout());
        converterPage.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite converterDescription =
                new Composite(converterPage, SWT.NONE);
        // Create layout for the description
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 10;
        converterDescription.setLayout(gridLayout);

        Label converterLabelDescription =
                new Label(converterDescription, SWT.NONE);
        converterLabelDescription.setText("Set Converter preferences");
        Composite converterPreferences =
                new Composite(converterPage, SWT.NONE);
        converterPreferences.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayoutCREFpage = new GridLayout();
        gridLayoutCREFpage.marginLeft = 10;
        converterPreferences.setLayout(gridLayoutCREFpage);

        Composite converterInterPreferences =
                new Composite(converterPreferences, SWT.NONE);
        converterInterPreferences.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        cap =
                new BooleanFieldEditor(
                        "CONVERTER_CL_OPTIONS_out_cap",
                        "Instructs the Converter to output the CAP file",
                        converterInterPreferences);
        addField(cap);

        exp =
                new BooleanFieldEditor(
                        "CONVERTER_CL_OPTIONS_out_exp",
                        "Instructs the Converter to output the EXP file",
                        converterInterPreferences);
        addField(exp);

        jca =
                new BooleanFieldEditor(
                        "CONVERTER_CL_OPTIONS_out_jca",
                        "Instructs the Converter to output the JCA file",
                        converterInterPreferences);
        addField(jca);

        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_debug",
                "Generates the optional debug component of a CAP file",
                converterInterPreferences));
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_exportmap",
                "Uses the token mapping from the pre-defined export file of the package being converted",
                converterInterPreferences));
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_i",
                "Instructs the Converter to support the 32-bit integer type",
                converterInterPreferences));
        mask =
                new BooleanFieldEditor(
                        "CONVERTER_CL_OPTIONS_mask",
                        "Indicates this package is for a mask, so restrictions on native methods are relaxed",
                        converterInterPreferences);
        addField(mask);
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_nobanner",
                "Suppresses all banner messages", converterInterPreferences));
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_noverify",
                "Suppresses the verification of input and output files",
                converterInterPreferences));
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_nowarn ",
                "Instructs the Converter not to report warning messages",
                converterInterPreferences));
        addField(new BooleanFieldEditor(
                "CONVERTER_CL_OPTIONS_verbose",
                "Enables verbose output", converterInterPreferences));

        // //////////////////////////////
        // Bonus options Converter JC3 //
        // //////////////////////////////

        converterPreferencesJC3 =
                new ExpandableComposite(converterPage, SWT.NONE,
                        ExpandableComposite.EXPANDED | ExpandableComposite.CLIENT_INDENT);
        converterPreferencesJC3.setText("Since Java Card 3.0.0");
        converterPreferencesJC3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite converterPreferences1 =
                new Composite(converterPreferencesJC3, SWT.NONE);
        // setClient makes this composite the content the expandable section shows and hides.
        converterPreferencesJC3.setClient(converterPreferences1);
        converterPreferences1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayoutCREFpage1 = new GridLayout();
        gridLayoutCREFpage1.marginLeft = 10;
        converterPreferences1.setLayout(gridLayoutCREFpage1);

        // All five signing editors use this composite as their parent, which is the same composite
        // passed in each setEnabled call on them.
        converterSignaturePreferences =
                new Composite(converterPreferences1, SWT.NONE);
        converterSignaturePreferences.setLayoutData(new GridData(GridData.FILL_BOTH));
        converterSignaturePreferences.setLayout(new GridLayout());

        sign =
                new BooleanFieldEditor(
                        "CONVERTER_CL_OPTIONS_sign",
                        "Specifies to sign the output CAP file",
                        converterSignaturePreferences);
        addField(sign);

        keystore =
                new StringFieldEditor(
                        "CONVERTER_CL_OPTIONS_keystore",
                        "Keystore to use in signing", converterSignaturePreferences);
        addField(keystore);

        // Both passwords use SecretFieldEditor, so they load and store through jcProperty's secret
        // methods and are shown masked.
        storepass =
                new SecretFieldEditor(
                        "CONVERTER_CL_OPTIONS_storepass",
                        "Keystore password", converterSignaturePreferences);
        addField(storepass);

        alias =
                new StringFieldEditor(
                        "CONVERTER_CL_OPTIONS_alias",
                        "Keystore alias to use in signing", converterSignaturePreferences);
        addField(alias);

        passkey =
                new SecretFieldEditor(
                        "CONVERTER_CL_OPTIONS_passkey",
                        "Alias password", converterSignaturePreferences);
        addField(passkey);

        return converterPage;
    }

    /**
     * Builds the CREF tab. This is also called when updatePageControls rebuilds the tab, and each
     * call creates new editors and overwrites portNumberFieldCREF, CREFPreferencesJC3,
     * CREFPreferencesExtraOptionJC3 and protocolFieldCREF.
     */
    private Composite createCREFControl(Composite parent) {
        // //////////////////////////////
        // CREF configuration Tab //
        // //////////////////////////////

        // Main Page Settings
        Composite CREFpage =
                new Composite(parent, SWT.NONE);
        CREFpage.setLayout(new GridLayout());
        CREFpage.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite CREFDescription =
                new Composite(CREFpage, SWT.NONE);
        // Create layout for the description
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 10;
        CREFDescription.setLayout(gridLayout);

        Label CREFLabelDescription =
                new Label(CREFDescription, SWT.NONE);
        CREFLabelDescription.setText("Set C-language JCRE reference implementation preferences");

        Composite CREFPreferences =
                new Composite(CREFpage, SWT.NONE);
        CREFPreferences.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayoutCREFpage = new GridLayout();
        gridLayoutCREFpage.marginLeft = 10;
        CREFPreferences.setLayout(gridLayoutCREFpage);

        Composite CREFInterPreferences =
                new Composite(CREFPreferences, SWT.NONE);
        CREFInterPreferences.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        portNumberFieldCREF =
                new StringFieldEditor(
                        "CREF_CL_OPTIONS_p",
                        "Port number:", CREFInterPreferences);
        addField(portNumberFieldCREF);

        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_b",
                "Dump a bytecode histogram at the end of the execution",
                CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_e",
                "Display the program counter and stack when an exception occurs",
                CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_n",
                "Perform a trace display of the native methods that are invoked",
                CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_nobanner",
                "Suppress the printing of a program banner", CREFInterPreferences));
        addField(new BooleanFieldEditor(
                "CREF_CL_OPTIONS_nomeminfo",
                "Suppress the printing of memory statistics when execution starts",
                CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_s",
                "Suppress output", CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_t",
                "Perform a line-by-line trace display of the mask's execution",
                CREFInterPreferences));
        addField(new BooleanFieldEditor("CREF_CL_OPTIONS_z",
                "Print the resource consumption statistics",
                CREFInterPreferences));

        // //////////////////////////////
        // Bonus options CREF JC3 //
        // //////////////////////////////

        CREFPreferencesJC3 =
                new ExpandableComposite(CREFpage, SWT.NONE,
                        ExpandableComposite.EXPANDED | ExpandableComposite.CLIENT_INDENT);
        CREFPreferencesJC3.setText("Since Java Card 3.0.0");
        CREFPreferencesJC3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Redraws the page and packs the shell so the dialog resizes after the section expands or
        // collapses.
        CREFPreferencesJC3.addExpansionListener(new ExpansionAdapter() {

            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                getControl().redraw();
                getShell().pack();
            }
        });

        Composite CREFPreferences1 =
                new Composite(CREFPreferencesJC3, SWT.NONE);
        CREFPreferencesJC3.setClient(CREFPreferences1);
        CREFPreferences1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridLayout gridLayoutCREFpage1 = new GridLayout();
        gridLayoutCREFpage1.marginLeft = 10;
        CREFPreferences1.setLayout(gridLayoutCREFpage1);

        CREFPreferencesExtraOptionJC3 =
                new Composite(CREFPreferences1, SWT.NONE);
        CREFPreferencesExtraOptionJC3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Three columns lay the choices out on one row; each pair is label then stored value, so
        // choosing "T=1 and T=CL" stores "-tdual".
        protocolFieldCREF =
                new RadioGroupFieldEditor(
                        "CREF_CL_OPTIONS_protocol",
                        "Specifies the RE version to run according to the desired protocol",
                        3, new String[][] { { "T=0", "-t0" }, { "T=1", "-t1" },
                                { "T=1 and T=CL", "-tdual" } }, CREFPreferencesExtraOptionJC3);
        addField(protocolFieldCREF);

        return CREFpage;
    }

    /**
     * Builds the JCWDE tab; it is also called when a JC 2.x profile needs the tab again, which
     * replaces portNumberFieldJCWDE, JCWDEInterPreferences and protocolFieldJCWDE.
     */
    private Control createJCWDEControl(Composite parent) {
        // //////////////////////////////////
        // JCWDE configuration Tab //
        // //////////////////////////////////

        // Main Page Settings
        Composite JCWDEpage =
                new Composite(parent, SWT.NONE);
        JCWDEpage.setLayout(new GridLayout());
        JCWDEpage.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite JCWDEDescription =
                new Composite(JCWDEpage, SWT.NONE);
        // Create layout for the description
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginTop = 10;
        JCWDEDescription.setLayout(gridLayout);

        Label JCWDELabelDescription =
                new Label(JCWDEDescription, SWT.NONE);
        JCWDELabelDescription.setText("Set Java Card Workstation Development Environment preferences (Only Available for JC 2.x.x)");

        Composite JCWDEPreferences =
                new Composite(JCWDEpage, SWT.NONE);
        JCWDEPreferences.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout gridLayoutCREFpage = new GridLayout();
        gridLayoutCREFpage.marginLeft = 10;
        JCWDEPreferences.setLayout(gridLayoutCREFpage);

        JCWDEInterPreferences =
                new Composite(JCWDEPreferences, SWT.NONE);
        JCWDEInterPreferences.setLayoutData(new GridData(GridData.FILL_BOTH));

        portNumberFieldJCWDE =
                new StringFieldEditor("JCWDE_CL_OPTIONS_p",
                        "Port number:", JCWDEInterPreferences);
        addField(portNumberFieldJCWDE);

        addField(new BooleanFieldEditor(
                "JCWDE_CL_OPTIONS_nobanner",
                "Suppresses all banner messages", JCWDEInterPreferences));
        addField(new BooleanFieldEditor(
                "JCWDE_CL_OPTIONS_verbose",
                "Prints more verbose output", JCWDEInterPreferences));

        // Kept in a field so updatePageControls can toggle it with the same JC_VERSION_2_2_2 rule
        // as the APDU tool's T=0 option.
        protocolFieldJCWDE =
                new BooleanFieldEditor("JCWDE_CL_OPTIONS_t0",
                        "Runs T=0 single interface. (Since JC 2.2.2)",
                        JCWDEInterPreferences);
        addField(protocolFieldJCWDE);

        return JCWDEpage;
    }
}
