/*
 * Lets the user add Java Card RMI and shareable-interface types to the applet that the main applet
 * page creates, then generates those types and rewires the applet to use them. Checkboxes and
 * radio buttons enable the name fields and fill in default names from the main page's package and
 * type name. Each edit re-runs validatePage, which copies the widget state into an
 * ExtraFeaturesBean once every check passes. createExtraFeatures later reads only that bean: it
 * creates each interface, then its implementer, and then patches the applet's imports, fields,
 * constructor and entry methods through the JDT Java model. Until the bean has been filled by
 * updateBean, every create method does nothing.
 */
package com.sylario.ndk.ojcf.wizards.jcapplet.pages;

import com.sylario.ndk.ojcf.core.OJCFCore;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jdt.ui.wizards.NewInterfaceWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * New JCApplet wizard extra features page
 */
public class NewJCAppletExtraFeaturesWizardPage extends WizardPage {

	/**
	 * Main applet page that these helpers build on. It supplies the package fragment and type name
	 * used for default names, the package fragment root used for lookups and creation, and the
	 * created applet type that the sample code patches.
	 */
	protected NewJCAppletWizardPage newJCAppletWizardPage;
	
	//RMI 
	private Button supportsRMI;
	private Label riNameLabel;
	private Text riName;
	private Label riImplNameLabel;
	private Text riImplName;	
	private Button generateRMISampleCode;
	
	//Shareable Interface
	private Button supportsSI;
	private Button serverApplet;
	private Button clientApplet;
	private Label siNameLabel;
	private Text siName;
	private Label siImplNameLabel;
	private Text siImplName;
	private Button generateSISampleCode;
	
	/**
	 * Set from the Java model types produced by the create methods and null until then.
	 * createRIImplType and createSIImplType treat null as "create the interface first".
	 */
	protected IType createdRIType;
	protected IType createdRIImplType;
	protected IType createdSIType;
	protected IType createdSIImplType;
	/*===================================================
	 * Wizard Handling Data.
	 *===================================================
	 */
	protected ExtraFeaturesBean bean;
	
	/*===================================================
	 * Wizard's UI Control getters & setters.
	 *===================================================
	 */
	public boolean isClientApplet() {
		// Each widget getter and setter reads or writes the SWT control directly, so they work
		// only after createControl has built the controls; before that the fields are null and any
		// call throws NullPointerException.
		return clientApplet.getSelection();
	}

	public void setClientApplet(boolean clientApplet) {
		this.clientApplet.setSelection(clientApplet);
	}

	public String getRiImplName() {
		return riImplName.getText();
	}

	public void setRiImplName(String riImplName) {
		this.riImplName.setText(riImplName);
	}

	public String getRiName() {
		return riName.getText();
	}

	public void setRiName(String riName) {
		this.riName.setText(riName);
	}

	public boolean isServerApplet() {
		return serverApplet.getSelection();
	}

	public void setServerApplet(boolean serverApplet) {
		this.serverApplet.setSelection(serverApplet);
	}

	public String getSiImplName() {
		return siImplName.getText();
	}

	public void setSiImplName(String siImplName) {
		this.siImplName.setText(siImplName);
	}

	public String getSiName() {
		return siName.getText();
	}

	public void setSiName(String siName) {
		this.siName.setText(siName);
	}

	public boolean isSupportsRMI() {
		return supportsRMI.getSelection();
	}

	public void setSupportsRMI(boolean supportsRMI) {
		this.supportsRMI.setSelection(supportsRMI);
	}

	public boolean isSupportsSI() {
		return supportsSI.getSelection();
	}

	public void setSupportsSI(boolean supportsSI) {
		this.supportsSI.setSelection(supportsSI);
	}
	
	public boolean isGenerateRMISampleCode() {
		return generateRMISampleCode.getSelection();
	}

	public void setGenerateRMISampleCode(boolean generateRMISampleCode) {
		this.generateRMISampleCode.setSelection(generateRMISampleCode);
	}

	public boolean isGenerateSISampleCode() {
		return generateSISampleCode.getSelection();
	}

	public void setGenerateSISampleCode(boolean generateSISampleCode) {
		this.generateSISampleCode.setSelection(generateSISampleCode);
	}
	
	/**
	 * Stays null unless createRIImplType ran with RMI enabled and a non-empty implementer name in
	 * the bean.
	 */
	public IType getCreatedRIImplType() {
		return createdRIImplType;
	}

	public IType getCreatedRIType() {
		return createdRIType;
	}

	public IType getCreatedSIImplType() {
		return createdSIImplType;
	}

	public IType getCreatedSIType() {
		return createdSIType;
	}
	
	/*===================================================
	 * Wizard's constructor.
	 *===================================================
	 */
	
	public NewJCAppletExtraFeaturesWizardPage(NewJCAppletWizardPage newJCAppletWizardPage) {
		// Page name passed to WizardPage, which uses it to identify this page within the wizard.
		super("com.sylario.ndk.ojcf.wizards.jcapplet.pages.NewJCAppletExtraFeaturesWizardPage");
		this.newJCAppletWizardPage = newJCAppletWizardPage;
		
		this.setTitle("Extra Features");
		this.setDescription("Generate code for the below selected features.");
	}

	/*===================================================
	 * Wizard SWT UI creation.
	 *===================================================
	 */	

	public void createControl(Composite parent) {
		// Builds the two-column form. Every name field and sample-code box starts disabled, and
		// only the selection handlers below turn them on.
		Composite c = new Composite(parent, SWT.NONE);
		c.setFont(parent.getFont());
		
		GridLayout gl = new GridLayout();
		gl.numColumns = 2;
		gl.marginHeight = 10;
		gl.verticalSpacing = 10;
		c.setLayout(gl);
		
		// gd1span2 fills one cell and gd2span2 spans both columns of the two-column grid, where
		// each row is a label plus its field. Each control gets its own copy.
		GridData gd1span2 = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		GridData gd2span2 = new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1);
		
		//RMI
		supportsRMI = new Button(c, SWT.CHECK);
		supportsRMI.setText("Supports Java Card RMI");
		supportsRMI.setLayoutData(GridDataFactory.copyData(gd2span2));
		// Default selection and plain selection both go to one handler, so keyboard and mouse
		// toggles behave alike.
		supportsRMI.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				supportsRMISelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				supportsRMISelected(e);
			}
		});
		
		riNameLabel = new Label(c, SWT.LEFT);
		riNameLabel.setText("Remote interface name:");
		// Kept disabled together with its field until supportsRMISelected sees the RMI box
		// checked.
		riNameLabel.setEnabled(false);
		
		riName = new Text(c, SWT.SINGLE+SWT.BORDER);
		riName.setEnabled(false);
		riName.setLayoutData(GridDataFactory.copyData(gd1span2));
		// Every keystroke revalidates, so the page-complete flag and the bean follow the text as
		// it is typed.
		riName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	validatePage();
            }
        });
		
		riImplNameLabel = new Label(c, SWT.LEFT);
		riImplNameLabel.setText("Remote interface implementer name:");
		riImplNameLabel.setEnabled(false);
		
		riImplName = new Text(c, SWT.SINGLE+SWT.BORDER);
		riImplName.setEnabled(false);
		riImplName.setLayoutData(GridDataFactory.copyData(gd1span2));
		riImplName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	validatePage();
            }
        });
		
		// Empty label fills the left column so the sample-code checkbox lines up under the name
		// fields in the right column.
		Label rmiLabel_1 = new Label(c, SWT.LEFT);
		rmiLabel_1.setLayoutData(GridDataFactory.copyData(gd1span2));
		
		generateRMISampleCode = new Button(c, SWT.CHECK);
		generateRMISampleCode.setText("Generate sample code");
		generateRMISampleCode.setLayoutData(GridDataFactory.copyData(gd1span2));
		generateRMISampleCode.setEnabled(false);
		generateRMISampleCode.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				generateRMISampleCodeSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				generateRMISampleCodeSelected(e);
			}
		});
		
//		Separating Lines
		Label line = new Label(c, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The separator spans both columns and divides the RMI group from the shareable-interface
		// group.
		line.setLayoutData(GridDataFactory.copyData(gd2span2));

		//Shareable Interface
		supportsSI = new Button(c, SWT.CHECK);
		supportsSI.setText("Supports Shareable Interfaces");
		supportsSI.setLayoutData(GridDataFactory.copyData(gd2span2));
		supportsSI.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				supportsSISelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				supportsSISelected(e);
			}
		});

		GridLayout subClientServerLayout = new GridLayout();
		// Four columns hold both radios and two empty labels in one row inside the nested
		// composite.
		subClientServerLayout.numColumns = 4;
		subClientServerLayout.marginHeight = 0;
		Composite subClientServerComposite=new Composite(c, SWT.NONE);
	    subClientServerComposite.setFont(c.getFont());
	    subClientServerComposite.setLayout(subClientServerLayout);
	    subClientServerComposite.setLayoutData(GridDataFactory.copyData(gd2span2));
	    
		serverApplet = new Button(subClientServerComposite, SWT.RADIO);
		serverApplet.setText("Server Applet");
		// Server is the initial choice. Both radios share one parent composite, so SWT keeps
		// exactly one of them selected.
		serverApplet.setSelection(true);
		serverApplet.setEnabled(false);
		serverApplet.setLayoutData(GridDataFactory.copyData(gd1span2));
		serverApplet.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				serverClientSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				serverClientSelected(e);
			}
		});
		
		clientApplet = new Button(subClientServerComposite, SWT.RADIO);
		clientApplet.setText("Client Applet");
		clientApplet.setEnabled(false);
		clientApplet.setLayoutData(GridDataFactory.copyData(gd1span2));
		clientApplet.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				serverClientSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				serverClientSelected(e);
			}
		});	
		
		// Filler labels occupy the remaining two cells of the four-column row.
		Label siLabel_11 = new Label(subClientServerComposite, SWT.LEFT);
		siLabel_11.setLayoutData(GridDataFactory.copyData(gd1span2));
		
		Label siLabel_12 = new Label(subClientServerComposite, SWT.LEFT);
		siLabel_12.setLayoutData(GridDataFactory.copyData(gd1span2));
		
		siNameLabel = new Label(c, SWT.LEFT);
		siNameLabel.setText("Shareable interface name:");
		siNameLabel.setEnabled(false);
		
		siName = new Text(c, SWT.SINGLE+SWT.BORDER);
		siName.setEnabled(false);
		siName.setLayoutData(GridDataFactory.copyData(gd1span2));
		siName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	validatePage();
            }
        });
		
		
		siImplNameLabel = new Label(c, SWT.LEFT);
		siImplNameLabel.setText("Shareable interface implementer name:");
		siImplNameLabel.setEnabled(false);
		
		siImplName = new Text(c, SWT.SINGLE+SWT.BORDER);
		siImplName.setEnabled(false);
		siImplName.setLayoutData(GridDataFactory.copyData(gd1span2));
		siImplName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
            	validatePage();
            }
        });
		
		// Empty left cell that aligns the shareable sample-code checkbox with the name fields
		// above it, as in the RMI group.
		Label siLabel_3 = new Label(c, SWT.LEFT);
		siLabel_3.setLayoutData(GridDataFactory.copyData(gd1span2));
		
		generateSISampleCode = new Button(c, SWT.CHECK);
		generateSISampleCode.setText("Generate sample code");
		generateSISampleCode.setLayoutData(GridDataFactory.copyData(gd1span2));
		generateSISampleCode.setEnabled(false);
		generateSISampleCode.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				generateSISampleCodeSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				generateSISampleCodeSelected(e);
			}
		});
			
		// The wizard shows only the control registered through setControl, so this must run before
		// the page is displayed.
		setControl(c);
		Dialog.applyDialogFont(c);
	}
	
	/**
	 * Enables or disables the whole RMI group to match the checkbox and fills in default names
	 * only when a field is empty. For package com.example and type MyApplet this gives
	 * com.example.MyAppletRI and com.example.MyAppletRIImpl. Text the user typed survives when the
	 * box is turned off and on again, because unchecking only disables the fields.
	 */
	protected void supportsRMISelected(SelectionEvent e) {
		if (supportsRMI.getSelection()) {
			riNameLabel.setEnabled(true);
			riName.setEnabled(true);
			riImplNameLabel.setEnabled(true);
			riImplName.setEnabled(true);
			generateRMISampleCode.setEnabled(true);
			
			// The default names are read from the main page at the moment of checking, so names
			// filled in earlier do not change if the applet name changes later.
			String packageName = newJCAppletWizardPage.getPackageFragment().getElementName();
			String typeName = newJCAppletWizardPage.getTypeName();
			
			if (riName.getText() == null || riName.getText().equals("")) {			
				riName.setText(packageName + "." + typeName + "RI");
			}		
			if (riImplName.getText() == null || riImplName.getText().equals("")) {
				riImplName.setText(packageName + "." + typeName + "RIImpl");
			}
		}
		else {
			riNameLabel.setEnabled(false);
			riName.setEnabled(false);
			riImplNameLabel.setEnabled(false);
			riImplName.setEnabled(false);
			generateRMISampleCode.setEnabled(false);
		}
		// Revalidates because enabling RMI makes the interface name mandatory and disabling it
		// drops the RMI checks.
		validatePage();
	}
	
	/**
	 * Copies the current state into the bean without revalidating, so the flag reaches the bean
	 * even while the page is invalid.
	 */
	protected void generateRMISampleCodeSelected(SelectionEvent e) {
		updateBean();
	}
	
	/**
	 * The radios follow the checkbox here, and serverClientSelected then decides the state of the
	 * name fields. As a result those fields are active only when the SI box is checked and Server
	 * is selected.
	 */
	protected void supportsSISelected(SelectionEvent e) {
		if (supportsSI.getSelection()) {
			serverApplet.setEnabled(true);
			clientApplet.setEnabled(true);
		}
		else {
			serverApplet.setEnabled(false);
			clientApplet.setEnabled(false);
		}
		serverClientSelected(e);
		validatePage();
	}
	
	/**
	 * Runs on both radios. SWT sends a selection event to the radio that lost its selection as
	 * well as to the one that gained it, so this reads the current state instead of the event.
	 * Choosing Client disables the name fields, because the create methods generate types only for
	 * a server applet. Defaults follow the RMI pattern, for example com.example.MyAppletSI and
	 * com.example.MyAppletSIImpl.
	 */
	protected void serverClientSelected(SelectionEvent e) {
		if (supportsSI.getSelection() && serverApplet.getSelection()) {
			siNameLabel.setEnabled(true);
			siName.setEnabled(true);
			siImplNameLabel.setEnabled(true);
			siImplName.setEnabled(true);
			generateSISampleCode.setEnabled(true);
			
			String packageName = newJCAppletWizardPage.getPackageFragment().getElementName();
			String typeName = newJCAppletWizardPage.getTypeName();
			
			if (siName.getText() == null || siName.getText().equals("")) {
				siName.setText(packageName + "." + typeName + "SI");
			}		
			if (siImplName.getText() == null || siImplName.getText().equals("")) {
				siImplName.setText(packageName + "." + typeName + "SIImpl");
			}
		}
		else {
			siNameLabel.setEnabled(false);
			siName.setEnabled(false);
			siImplNameLabel.setEnabled(false);
			siImplName.setEnabled(false);
			generateSISampleCode.setEnabled(false);
		}
		validatePage();
	}
	
	protected void generateSISampleCodeSelected(SelectionEvent e) {
		updateBean();
	}
	
	/*===================================================
	 * Page validation.
	 *===================================================
	 */	
	protected void validatePage() {
		// Starts by clearing messages and marking the page incomplete. Each failed check returns
		// early, leaving the page incomplete with whatever message the helper set. Only a full
		// pass completes the page and refreshes the bean.
		setErrorMessage(null);
		setMessage(null, WizardPage.WARNING);
		setPageComplete(false);

		
		// The interface name is mandatory: validateTypeName returns false on empty text, which
		// blocks completion without showing a message. The implementer name is optional, and empty
		// text skips its checks, which matches createRIImplType skipping an empty implementer
		// name.
		if (supportsRMI.getSelection()) {
			if (!validateTypeName(riName.getText())) {
				return;
			}
			if (!validateTypeExistence(riName.getText())) {
				return;
			}
			if (riImplName.getText() != null && !riImplName.getText().equals("")) {
				if (!validateTypeName(riImplName.getText())) {
					return;
				}
				if (!validateTypeExistence(riImplName.getText())) {
					return;
				}
			}
		}
		
		// The shareable names are checked only when the server applet is chosen, matching the
		// condition in createSIType and createSIImplType.
		if (supportsSI.getSelection() && serverApplet.getSelection()) {
			if (!validateTypeName(siName.getText())) {
				return;
			}
			if (!validateTypeExistence(siName.getText())) {
				return;
			}
			if (siImplName.getText() != null && !siImplName.getText().equals("")) {
				if (!validateTypeName(siImplName.getText())) {
					return;
				}
				if (!validateTypeExistence(siImplName.getText())) {
					return;
				}
			}
		}
		
		// The bean is refreshed only after everything passes, so createExtraFeatures sees names
		// that were valid at that moment.
		setPageComplete(true);
		updateBean();
	}
	
	/**
	 * Checks the whole name as a Java type name and then checks its package part as a package
	 * name. An ERROR status sets the error message and returns false. A WARNING is shown but does
	 * not fail, and a later warning replaces an earlier one. Empty or null input returns false
	 * without setting any message.
	 */
	protected boolean validateTypeName(String typeName) {
		if (typeName != null && !typeName.equals("")) {
			// Source and compliance levels are both given as "1.3", so names are judged by that
			// language level's rules.
			IStatus status = JavaConventions.validateJavaTypeName(typeName, "1.3", "1.3");
			if (status.getSeverity() == IStatus.ERROR) {
				setErrorMessage(status.getMessage());				
				return false;
			}
			else if (status.getSeverity() == IStatus.WARNING) {
				setMessage(status.getMessage(), WizardPage.WARNING);
			}
			
			/* Validating the package name */
			String packageName = extractPackageName(typeName);
			status = JavaConventions.validatePackageName(packageName, "1.3", "1.3");
			if (status.getSeverity() == IStatus.ERROR) {
				setErrorMessage(status.getMessage());				
				return false;
			}
			else if (status.getSeverity() == IStatus.WARNING) {
				setMessage(status.getMessage(), WizardPage.WARNING);
			}		
			return true;
		}
		return false;
	}
	
	/**
	 * Looks the fully qualified name up in the Java project of the main page's package fragment
	 * root and returns true only when findType finds nothing. An existing type sets an error. A
	 * JavaModelException sets the error and also opens a modal error dialog. Empty or null input
	 * returns false without a message.
	 */
	protected boolean validateTypeExistence(String typeName) {
		if (typeName != null && !typeName.equals("")) {
			try {
				IType type = newJCAppletWizardPage.getPackageFragmentRoot().getJavaProject().findType(typeName);				
				if (type == null) {
					return true;
				}
				setErrorMessage("Type already exists.");
			} 
			catch (JavaModelException e) {
				setErrorMessage(e.getMessage());
				MessageDialog.openError(this.getShell(), "Error", e.getMessage());
			}
		}
		return false;
	}
	
	
	/*===================================================
	 * Wizard created Java Type Creation.
	 *===================================================
	 */	
	public void createRIType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		// Does nothing unless the bean exists and RMI is on. It creates the remote interface as an
		// interface extending java.rmi.Remote, using a NewInterfaceWizardPage that is never shown
		// purely as a type generator. createdRIType is assigned before sample code runs, because
		// generateRITypeSampleCode reads that field.
		if (bean != null && bean.isSupportsRMI()) {
			
			IType jcApplet = newJCAppletWizardPage.getCreatedType();
			// Creates the applet first when the main page has not done so yet, because the
			// implementer's sample code later edits the applet type.
			if (jcApplet == null) {
				newJCAppletWizardPage.createType(monitor);
			}
			
			String packageName = extractPackageName(bean.getRiName());
			String riName = extractSimpleJavaTypeName(bean.getRiName());

			IPackageFragmentRoot packFragRoot = newJCAppletWizardPage.getPackageFragmentRoot();		
			// Creates the package fragment for the interface's package under the main page's root,
			// with force set, and hands it to the generator page.
			IPackageFragment packFrag = packFragRoot.createPackageFragment(packageName, true, monitor);
		
			NewInterfaceWizardPage interfaceUtil = new NewInterfaceWizardPage();
			interfaceUtil.setPackageFragment(packFrag, true);
			interfaceUtil.setTypeName(riName, true);
			// java.rmi.Remote is named by its fully qualified name, and the interface's sample
			// method throws java.rmi.RemoteException.
			ArrayList<String> superInterfaceList = new ArrayList<String>();		
			superInterfaceList.add("java.rmi.Remote");
			interfaceUtil.setSuperInterfaces(superInterfaceList, true);
			interfaceUtil.createType(monitor);
			this.createdRIType = interfaceUtil.getCreatedType();
			
			if (bean.isGenerateRMISampleCode()) {
				monitor.setTaskName("generating remote interface code");
				generateRITypeSampleCode(monitor);
			}
		}
	}
	
	/**
	 * Does nothing unless RMI is on and an implementer name is set. It creates the interface on
	 * demand, then a class extending javacard.framework.service.CardRemoteObject that implements
	 * the created interface, and finally makes sure its no-argument constructor calls super().
	 */
	public void createRIImplType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		if (bean != null && bean.isSupportsRMI()) {
			
			if (bean.getRiImplName() == null || bean.getRiImplName().equals("")) {
				return;
			}
			
			if (createdRIType == null) {
				createRIType(monitor);
			}
			
			String packageName = extractPackageName(bean.getRiImplName());
			String riImplName = extractSimpleJavaTypeName(bean.getRiImplName());

			IPackageFragmentRoot packFragRoot = newJCAppletWizardPage.getPackageFragmentRoot();		
			IPackageFragment packFrag = packFragRoot.createPackageFragment(packageName, true, monitor);
					
			NewClassWizardPage classUtil = new NewClassWizardPage();
			classUtil.setPackageFragment(packFrag, true);
			classUtil.setTypeName(riImplName, true);
			classUtil.setSuperClass("javacard.framework.service.CardRemoteObject", true);
			ArrayList<String> superInterfaceList = new ArrayList<String>();		
			// Uses the interface's fully qualified name taken from the created type, so the
			// implementer may sit in a different package from the interface.
			superInterfaceList.add(createdRIType.getFullyQualifiedName());
			classUtil.setSuperInterfaces(superInterfaceList, true);
			// The flags request no main method, constructors from the superclass, stubs for
			// inherited abstract methods, and comments.
			classUtil.setMethodStubSelection(false, true, true, true);
			classUtil.createType(monitor);
			this.createdRIImplType = classUtil.getCreatedType();
			
			StringBuffer content = new StringBuffer();
			// A constructor is looked up by the type's simple name with no parameter types,
			// meaning the no-argument constructor.
			IMethod constructor = createdRIImplType.getMethod(createdRIImplType.getElementName(), new String[0]);
			if (constructor != null && constructor.exists()) {
				// Inserts the call before the last closing brace and then deletes the old
				// constructor so the rebuilt one takes its place. For example, "public X() {\n}"
				// becomes "public X() {\n\tsuper();\n}".
				content = new StringBuffer(constructor.getSource());				
				content.insert(content.lastIndexOf("}"), "	super();\n");
				constructor.delete(true, monitor);
			}
			else {									
				content.append("public " + createdRIImplType.getElementName() + "() {\n");
				content.append("	super();\n");
				content.append("}");
			}						
			// This pattern recurs throughout: a status of OK carries the formatted source in its
			// message. Any other severity falls back to inserting the unformatted text.
			IStatus status = OJCFCore.formatMethodCode(content.toString(), createdRIImplType.getJavaProject());
			// A null sibling appends the method at the end of the type. The force flag is set.
			if (status.getSeverity() == IStatus.OK) createdRIImplType.createMethod(status.getMessage(), null, true, monitor);
			else createdRIImplType.createMethod(content.toString(), null, true, monitor);
			
			if (bean.isGenerateRMISampleCode()) {
				monitor.setTaskName("generating remote interface implementer code");	
				generateRIImplTypeSampleCode(monitor);
			}
		}
	}
	
	/**
	 * Mirrors createRIType for the shareable case. It runs only for a server applet and builds an
	 * interface extending javacard.framework.Shareable.
	 */
	public void createSIType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		if (bean != null && bean.isSupportsSI() && bean.isServerApplet()) {
			
			IType jcApplet = newJCAppletWizardPage.getCreatedType();
			if (jcApplet == null) {
				newJCAppletWizardPage.createType(monitor);
			}
			
			String packageName = extractPackageName(bean.getSiName());
			String siName = extractSimpleJavaTypeName(bean.getSiName());

			IPackageFragmentRoot packFragRoot = newJCAppletWizardPage.getPackageFragmentRoot();		
			IPackageFragment packFrag = packFragRoot.createPackageFragment(packageName, true, monitor);
			
			NewInterfaceWizardPage interfaceUtil = new NewInterfaceWizardPage();
			interfaceUtil.setPackageFragment(packFrag, true);
			interfaceUtil.setTypeName(siName, true);
			ArrayList<String> superInterfaceList = new ArrayList<String>();		
			superInterfaceList.add("javacard.framework.Shareable");
			interfaceUtil.setSuperInterfaces(superInterfaceList, true);
			interfaceUtil.createType(monitor);
			this.createdSIType = interfaceUtil.getCreatedType();
			
			if (bean.isGenerateSISampleCode()) {
				monitor.setTaskName("generating shareable interface code");
				generateSITypeSampleCode(monitor);
			}
		}
	}
	
	/**
	 * Mirrors createRIImplType but sets no superclass and leaves constructors as generated. An
	 * empty implementer name skips creation entirely.
	 */
	public void createSIImplType(IProgressMonitor monitor) throws CoreException, InterruptedException {
		if (bean != null && bean.isSupportsSI() && bean.isServerApplet()) {
			
			if (bean.getSiImplName() == null || bean.getSiImplName().equals("")) {
				return;
			}
			
			if (createdSIType == null) {
				createSIType(monitor);
			}
			
			String packageName = extractPackageName(bean.getSiImplName());
			String siImplName = extractSimpleJavaTypeName(bean.getSiImplName());

			IPackageFragmentRoot packFragRoot = newJCAppletWizardPage.getPackageFragmentRoot();		
			IPackageFragment packFrag = packFragRoot.createPackageFragment(packageName, true, monitor);
			
			NewClassWizardPage classUtil = new NewClassWizardPage();
			
			classUtil.setPackageFragment(packFrag, true);
			classUtil.setTypeName(siImplName, true);
			ArrayList<String> superInterfaceList = new ArrayList<String>();		
			// The interface is named by the created type's fully qualified name, taken from the
			// Java model.
			superInterfaceList.add(createdSIType.getFullyQualifiedName());
			classUtil.setSuperInterfaces(superInterfaceList, true);
			classUtil.setMethodStubSelection(false, true, true, true);
			classUtil.createType(monitor);
			this.createdSIImplType = classUtil.getCreatedType();
			
			if (bean.isGenerateSISampleCode()) {
				monitor.setTaskName("generating shareable interface implementer code");
				generateSIImplTypeSampleCode(monitor);
			}
		}
	}
	
	/**
	 * Fixed order: each interface before its implementer, and RMI before shareable. Each step does
	 * nothing when its feature is off or the bean is still null.
	 */
	public void createExtraFeatures(IProgressMonitor monitor) throws CoreException, InterruptedException {
		createRIType(monitor);
		createRIImplType(monitor);
		createSIType(monitor);
		createSIImplType(monitor);
	}
	
	/**
	 * Returns everything before the last dot, for example "com.example.MyAppletSI" gives
	 * "com.example". A name without a dot gives the empty package name. A null argument throws
	 * NullPointerException.
	 */
	protected String extractPackageName(String fullyQualifiedName) {
		String packageName = "";
		if (fullyQualifiedName.indexOf('.') > -1) {
			int lastIndex = fullyQualifiedName.lastIndexOf('.');
			packageName = fullyQualifiedName.substring(0, lastIndex);
		}
		return packageName;
	}

	/**
	 * Returns everything after the last dot, for example "com.example.MyAppletSI" gives
	 * "MyAppletSI". A name without a dot is returned unchanged.
	 */
	protected String extractSimpleJavaTypeName(String fullyQualifiedName) {
		String simpleJavaTypeName = fullyQualifiedName;
		if (fullyQualifiedName.indexOf('.') > -1) {
			int lastIndex = fullyQualifiedName.lastIndexOf('.');
			simpleJavaTypeName = simpleJavaTypeName.substring(lastIndex+1, simpleJavaTypeName.length());
		}
		return simpleJavaTypeName;
	}
	
	
	/*===================================================
	 * Wizard Java Types Sample Code Generation.
	 *===================================================
	 */
	
	public void generateRITypeSampleCode(IProgressMonitor monitor) throws CoreException {
		// Needs createdRIType to be set. It adds the RemoteException import and an abstract
		// sampleMethod declaration to the remote interface.
		this.createdRIType.getCompilationUnit().createImport("java.rmi.RemoteException", null, monitor);			
		StringBuffer content = new StringBuffer("");
		content.append("public short sampleMethod() throws RemoteException;");
		IStatus status = OJCFCore.formatMethodCode(content.toString(), createdRIType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdRIType.createMethod(status.getMessage(), null, true, monitor);
		else createdRIType.createMethod(content.toString(), null, true, monitor);
	}
	
	/**
	 * Edits two types. The implementer gets a sampleMethod body. The applet gets imports, a
	 * Dispatcher field, a constructor that wraps a new implementer in an RMIService and registers
	 * it with the dispatcher, and a process method that forwards every APDU to the dispatcher.
	 * Both createdRIImplType and the main page's created type must already exist.
	 */
	public void generateRIImplTypeSampleCode(IProgressMonitor monitor) throws CoreException {
		IType createdType = newJCAppletWizardPage.getCreatedType();
		
		createdType.getCompilationUnit().createImport("javacard.framework.service.Dispatcher", null, monitor);			
		createdType.getCompilationUnit().createImport("javacard.framework.service.RMIService", null, monitor);
		// The implementer is imported by package and simple name so the constructor text below can
		// refer to it by its simple name.
		createdType.getCompilationUnit().createImport(createdRIImplType.getPackageFragment().getElementName() + "." + createdRIImplType.getElementName(), null, monitor);		
		createdType.getCompilationUnit().createImport("javacard.framework.APDU", null, monitor);			
		createdType.getCompilationUnit().createImport("javacard.framework.ISOException", null, monitor);
		
		createdRIImplType.getCompilationUnit().createImport("java.rmi.RemoteException", null, monitor);
		StringBuffer content = new StringBuffer("");				
		// Skips adding the method when a no-argument sampleMethod already exists. One case is the
		// inherited-method stub generated from the interface, which createRIType gives that method
		// before the implementer is created.
		IMethod sampleMethod = createdRIImplType.getMethod("sampleMethod", new String[0]);
		if (sampleMethod == null || !sampleMethod.exists()) {
			content.append("public short sampleMethod() throws RemoteException {\n");
			content.append("	return 0;\n");
			content.append("}");
			IStatus status = OJCFCore.formatMethodCode(content.toString(), createdRIImplType.getJavaProject());
			if (status.getSeverity() == IStatus.OK) createdRIImplType.createMethod(status.getMessage(), null, true, monitor);
			else createdRIImplType.createMethod(content.toString(), null, true, monitor);
		}
		
		content = new StringBuffer("");
		content.append("private Dispatcher dispatcher;");		
		// The force flag is passed with the field source.
		createdType.createField(content.toString(), null, true, monitor);
						
		// When a no-argument constructor exists, the three statements are inserted before its last
		// brace. lastIndexOf is recomputed each time, so they keep the order service, dispatcher,
		// addService. The old constructor is deleted and replaced by the rebuilt one.
		IMethod constructor = createdType.getMethod(createdType.getElementName(), new String[0]);
		if (constructor != null && constructor.exists()) {
			content = new StringBuffer(constructor.getSource());				
			content.insert(content.lastIndexOf("}"), "	RMIService rmiService = new RMIService(new "+createdRIImplType.getElementName()+"());\n");
			// The short argument passed to the Dispatcher constructor is 1, the single RMI service
			// registered on the next line.
			content.insert(content.lastIndexOf("}"), "	dispatcher = new Dispatcher((short) 1);\n");
			content.insert(content.lastIndexOf("}"), "	dispatcher.addService(rmiService, Dispatcher.PROCESS_COMMAND);\n");
			constructor.delete(true, monitor);
		}
		else {
			content = new StringBuffer();
			// When no such constructor exists, the one built here is private.
			content.append("private " + createdType.getElementName() + "() {\n");
			content.append("	RMIService rmiService = new RMIService(new "+createdRIImplType.getElementName()+"());\n");
			content.append("	dispatcher = new Dispatcher((short) 1);\n");
			content.append("	dispatcher.addService(rmiService, Dispatcher.PROCESS_COMMAND);\n");
			content.append("}");
		}
				
		// The first existing method, if any, becomes the sibling, so the constructor is inserted
		// ahead of it. With no methods, null appends it at the end.
		IMethod[] methods = createdType.getMethods();
		IMethod method = null;
		if (methods.length > 0) {
			method = methods[0];
		}
				
		IStatus status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdType.createMethod(status.getMessage(), method, true, monitor);
		else createdType.createMethod(content.toString(), method, true, monitor);
						
			
		// Parameter types use JDT's unresolved signature form, so both the qualified and the
		// simple APDU spellings are tried. Whichever exists is deleted so the new process method
		// does not clash with it.
		IMethod processMethod = createdType.getMethod("process", new String[] {"Qjavacard.framework.APDU;"});
		if (processMethod==null || !processMethod.exists()) {
			processMethod = createdType.getMethod("process", new String[] {"QAPDU;"});		
		}
		if (processMethod!=null && processMethod.exists()) processMethod.delete(true, monitor);
		
		content = new StringBuffer();
		content.append("public void process(APDU command) throws ISOException {\n");
		content.append("	dispatcher.process(command);\n");
		content.append("}");
		status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdType.createMethod(status.getMessage(), null, true, monitor);
		else createdType.createMethod(content.toString(), null, true, monitor);
	}
	
	/**
	 * Adds an abstract sampleMethod to the shareable interface. No import is needed because the
	 * declaration throws nothing.
	 */
	public void generateSITypeSampleCode(IProgressMonitor monitor) throws CoreException {
		StringBuffer content = new StringBuffer("");
		content.append("public short sampleMethod();");
		IStatus status = OJCFCore.formatMethodCode(content.toString(), createdSIType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdSIType.createMethod(status.getMessage(), null, true, monitor);
		else createdSIType.createMethod(content.toString(), null, true, monitor);
	}
	
	/**
	 * Shareable counterpart of generateRIImplTypeSampleCode. It adds a sio field typed as the
	 * interface, sets it in the applet constructor to a new implementer instance, and adds
	 * getShareableInterfaceObject returning sio for every client AID and parameter. Here, unlike
	 * the RMI variant, an ERROR formatting status throws.
	 */
	public void generateSIImplTypeSampleCode(IProgressMonitor monitor) throws CoreException {
		IType createdType = newJCAppletWizardPage.getCreatedType();

		createdType.getCompilationUnit().createImport(createdSIType.getPackageFragment().getElementName() + "." + createdSIType.getElementName(), null, monitor);					
		createdType.getCompilationUnit().createImport(createdSIImplType.getPackageFragment().getElementName() + "." + createdSIImplType.getElementName(), null, monitor);			
		createdType.getCompilationUnit().createImport("javacard.framework.Shareable", null, monitor);
		createdType.getCompilationUnit().createImport("javacard.framework.AID", null, monitor);		
		
		StringBuffer content = new StringBuffer("");
		
		IMethod sampleMethod = createdSIImplType.getMethod("sampleMethod", new String[0]);
		// Skips adding the method when a no-argument sampleMethod already exists, which can come
		// from the inherited-method stubs created with the implementer.
		if (sampleMethod == null || !sampleMethod.exists()) {
			content.append("public short sampleMethod() {\n");
			content.append("	return 0;\n");
			content.append("}");
			IStatus status = OJCFCore.formatMethodCode(content.toString(), createdSIImplType.getJavaProject());
			if (status.getSeverity() == IStatus.OK) createdSIImplType.createMethod(status.getMessage(), null, true, monitor);
			else createdSIImplType.createMethod(content.toString(), null, true, monitor);
		}
		
		content = new StringBuffer("");
		content.append("private " + createdSIType.getElementName() + " sio;");			
		createdType.createField(content.toString(), null, true, monitor);		
		
		IMethod constructor = createdType.getMethod(createdType.getElementName(), new String[0]);
		if (constructor != null && constructor.exists()) {
			content = new StringBuffer(constructor.getSource());				
			// Same constructor rewrite as the RMI case, but with a single assignment inserted
			// before the last brace.
			content.insert(content.lastIndexOf("}"), "	sio = new "+createdSIImplType.getElementName()+"();\n");
			constructor.delete(true, monitor);
		}
		else {
			content = new StringBuffer();
			content.append("private " + createdType.getElementName() + "() {\n");
			content.append("	sio = new "+createdSIImplType.getElementName()+"();\n");
			content.append("}");
		}
				
		IMethod[] methods = createdType.getMethods();
		IMethod method = null;
		if (methods.length > 0) {
			method = methods[0];
		}
				
		IStatus status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdType.createMethod(status.getMessage(), method, true, monitor);
		else {
			createdType.createMethod(content.toString(), method, true, monitor);
			// The unformatted method has already been inserted when this throws, so the applet
			// stays modified even though the exception propagates.
			if (status.getSeverity() == IStatus.ERROR) throw new CoreException(status);
		}
					
		content = new StringBuffer();
		content.append("public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {\n");
		content.append("	return sio;\n");
		content.append("}");
		
		status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) createdType.createMethod(status.getMessage(), null, true, monitor);
		else {
			createdType.createMethod(content.toString(), null, true, monitor);
			// As with the constructor, the method is inserted before a formatting ERROR is raised.
			if (status.getSeverity() == IStatus.ERROR) throw new CoreException(status);
		} 
	}

	
	/*===================================================
	 * Wizard Data Handling.
	 *===================================================
	 */	
	protected void updateBean() {
		// Created lazily on the first update. Until then the bean stays null, and every create
		// method treats that as "generate nothing".
		if (bean == null) {
			bean = new ExtraFeaturesBean();
		}
		
		// Every value is copied, including text from disabled fields and the client selection, so
		// the create methods re-check the feature flags rather than the names alone.
		bean.setSupportsRMI(isSupportsRMI());
		bean.setRiName(getRiName());
		bean.setRiImplName(getRiImplName());
		bean.setGenerateRMISampleCode(isGenerateRMISampleCode());
		
		bean.setSupportsSI(isSupportsSI());
		bean.setServerApplet(isServerApplet());
		bean.setClientApplet(isClientApplet());
		bean.setSiName(getSiName());
		bean.setSiImplName(getSiImplName());
		bean.setGenerateSISampleCode(isGenerateSISampleCode());
	}
	
	/**
	 * Plain snapshot of the page's choices, filled only by updateBean, so type creation reads
	 * stored values instead of SWT widgets.
	 */
	protected class ExtraFeaturesBean {
		private boolean supportsRMI;
		private String riName;
		private String riImplName;
		private boolean generateRMISampleCode;
		
		private boolean supportsSI;
		private boolean serverApplet;
		/**
		 * Stored with the rest of the state, but the create methods here decide using serverApplet
		 * only.
		 */
		private boolean clientApplet;
		private String siName;
		private String siImplName;
		private boolean generateSISampleCode;

		public boolean isClientApplet() {
			return clientApplet;
		}
		public void setClientApplet(boolean clientApplet) {
			this.clientApplet = clientApplet;
		}
				
		public boolean isGenerateRMISampleCode() {
			return generateRMISampleCode;
		}
		public void setGenerateRMISampleCode(boolean generateRMISampleCode) {
			this.generateRMISampleCode = generateRMISampleCode;
		}
		public boolean isGenerateSISampleCode() {
			return generateSISampleCode;
		}
		public void setGenerateSISampleCode(boolean generateSISampleCode) {
			this.generateSISampleCode = generateSISampleCode;
		}
		public String getRiImplName() {
			return riImplName;
		}
		public void setRiImplName(String riImplName) {
			this.riImplName = riImplName;
		}
		public String getRiName() {
			return riName;
		}
		public void setRiName(String riName) {
			this.riName = riName;
		}
		public boolean isServerApplet() {
			return serverApplet;
		}
		public void setServerApplet(boolean serverApplet) {
			this.serverApplet = serverApplet;
		}
		public String getSiImplName() {
			return siImplName;
		}
		public void setSiImplName(String siImplName) {
			this.siImplName = siImplName;
		}
		public String getSiName() {
			return siName;
		}
		public void setSiName(String siName) {
			this.siName = siName;
		}
		public boolean isSupportsRMI() {
			return supportsRMI;
		}
		public void setSupportsRMI(boolean supportsRMI) {
			this.supportsRMI = supportsRMI;
		}
		public boolean isSupportsSI() {
			return supportsSI;
		}
		public void setSupportsSI(boolean supportsSI) {
			this.supportsSI = supportsSI;
		}
	}
}
