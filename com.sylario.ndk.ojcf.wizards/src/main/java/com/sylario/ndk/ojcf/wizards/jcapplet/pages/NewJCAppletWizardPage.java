package com.sylario.ndk.ojcf.wizards.jcapplet.pages;

import com.sylario.ndk.ojcf.core.OJCFCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewJCAppletWizardPage extends NewClassWizardPage {

	// the applet AID and default string value
	protected String appletAID = "01 02 03 04 05 06 07 08 09 00 00";

	// the package AID and default string value
	protected String pkgAID = "01 02 03 04 05 06 07 08 09";
	
	protected IStatus appletAIDStatus = Status.OK_STATUS;
	protected IStatus pkgAIDStatus = Status.OK_STATUS;
	
	protected Composite parent = null;
	
	protected Text pkgAIDText = null;
	
	/**
	 * Both AID statuses sit beside the page's own statuses, so an invalid AID blocks Finish like a
	 * bad type name.
	 */
	private void doAIDStatusUpdate(){
		// status of all used components
		IStatus[] status= new IStatus[] {
				fContainerStatus,
				isEnclosingTypeSelected() ? fEnclosingTypeStatus : fPackageStatus,
				appletAIDStatus,
				pkgAIDStatus,
				fTypeNameStatus,
				fModifierStatus,
				fSuperClassStatus,
				fSuperInterfacesStatus
		};

		// the most severe status will be displayed and the OK button enabled/disabled.
		updateStatus(status);
	}
	
	/**
	 * Init class from selection.
	 */
	@Override
	public void init(IStructuredSelection selection) {
		super.init(selection);
		// true leaves the superclass field editable.
		setSuperClass("javacard.framework.Applet", true);
		// Only stubs of inherited abstract methods are generated, and the user cannot change this
		// choice.
		setMethodStubSelection(false, false, true, false);
	}
	
	/**
	 * Constructor
	 */
	public NewJCAppletWizardPage() {
		super();
		this.setTitle("Java Card Applet");
		this.setDescription("Create a new Java Card Applet class.");
	}
	
	/**
	 * Override NewClassWizardPage's function createType to add the 'register()'
	 * instruction in the constructor, the static method 'install(byte[], short,
	 * byte)' and to add the applet AID.
	 * 
	 * @param monitor
	 * @throws CoreException
	 * @throws InterruptedException
	 */
	@Override
	public void createType(IProgressMonitor monitor) throws CoreException, InterruptedException  {
		super.createType(monitor);

		// before modifying the created type we need to import javacard.framework.ISOException
		IType createdType = this.getCreatedType();
		// The generated install method declares ISOException, so the import must exist before that
		// method is added.
		createdType.getCompilationUnit().createImport("javacard.framework.ISOException", null, monitor);
		
		StringBuffer content = null;
		IMethod constructor = null;
		
		// generate the install static method code
		IMethod installMethod = createdType.getMethod("install", new String[] {"byte[]", "short", "byte"});
		// A previous install(byte[], short, byte) is removed so createMethod does not add a second
		// one.
		if (installMethod != null && installMethod.exists())
			installMethod.delete(true, monitor);
		content = new StringBuffer();
		content.append("public static void install(byte bArray[], short bOffset, byte bLength) throws ISOException {\n");
		content.append("\t" + "new " + createdType.getElementName() + "();\n");
		content.append("}");
		IMethod[] methods = createdType.getMethods();
		IMethod method = null;
		// if existing methods 'insert before' the first one
		// if no methods then default value is null 
		if (methods.length > 0)
			method = methods[0];
		// On success the formatted source comes back in the status message.
		IStatus status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) {
			// format succeded
			createdType.createMethod(status.getMessage(), method, true, monitor);
		} else {
			// format failed : the code will be not formatted
			createdType.createMethod(content.toString(), method, true, monitor);
		}
		
		// generate the applet constructor code
		constructor = createdType.getMethod(createdType.getElementName(), new String[] {});
		if (constructor != null && constructor.exists())
			constructor.delete(true, monitor);
		content = new StringBuffer();
		// The constructor is private, so instances are made only through install; register() runs
		// for each new instance.
		content.append("private " + createdType.getElementName() + "() {\n");
		content.append("\t register();\n");
		content.append("}");
		// Re-read because install now exists, so the constructor goes before it, giving
		// constructor, install, then the remaining methods.
		methods = createdType.getMethods();
		method = null;
		// if existing methods 'insert before' the first one
		// if no methods then default value is null
		if (methods.length > 0)
			method = methods[0];
		status = OJCFCore.formatMethodCode(content.toString(), createdType.getJavaProject());
		if (status.getSeverity() == IStatus.OK) {
			//format succeded
			createdType.createMethod(status.getMessage(), method, true, monitor);
		} else {
			// format failed: the code will not be formatted
			createdType.createMethod(content.toString(), method, true, monitor);
		}
		
		// add the applet AID to the created type and also
		// the package AID to the package
		OJCFCore.setAppletAID(createdType.getCompilationUnit(), this.appletAID);
		OJCFCore.setPackageAID(createdType.getPackageFragment(), this.pkgAID);
	}
	
	// JDT's own status update on a field change leaves the AID statuses out: take them in again.
	@Override
	protected void handleFieldChanged(String fieldName) {
		super.handleFieldChanged(fieldName);
		doAIDStatusUpdate();
	}
	
	// overriding packageChanged function of NewTypeWizardPage
	@Override
	protected IStatus packageChanged() {
		// refresh the package AID field for the selected package
		setPackageAID();
		
		// The package name is checked against Java 1.3 source and compliance levels; an error is
		// returned before the inherited checks run, which report the warnings themselves.
		IStatus status = JavaConventions.validatePackageName(getPackageText(), "1.3", "1.3");
		if (status.getSeverity() == IStatus.ERROR) {
			return status;
		}
		return super.packageChanged();
	}
	
	/**
	 * For a package already in the project the field shows its stored AID and is locked; otherwise
	 * it is editable and reset to the default. Does nothing with no project, before the field
	 * exists, or with an empty package name.
	 */
	private void setPackageAID() {
		IJavaProject javaProject = this.getJavaProject();
		if (javaProject == null) {
			return;
		}
		
		try {			
			IPackageFragment[] pkgFragments = javaProject.getPackageFragments();
			for (int i=0; i < pkgFragments.length; i++) {
				String text = this.getPackageText();
				if (text.length() > 0 && pkgAIDText != null) {
					if (text.equals(pkgFragments[i].getElementName())
							&& OJCFCore.getPackageAID(pkgFragments[i]).isOK()) {
						// existing package with an AID: show it read-only
						this.pkgAIDText.setText(OJCFCore.getPackageAID(pkgFragments[i]).getMessage());
						pkgAIDText.setEditable(false);
						return;
					}
					pkgAIDText.setEditable(true);
					pkgAIDText.setText("01 02 03 04 05 06 07 08 09");
				}
			}
		} catch (JavaModelException jmex) {
			jmex.printStackTrace();
		}
	}
	
	// overriding createControl function of NewClassWizardPage
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		
		int nColumns = 4;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = nColumns;
		composite.setLayout(layout);
		
		// create control on a page with the specified number of columns
		createContainerControls(composite, nColumns);
		
		// The label takes the first of the four columns and the text spans the other three.
		GridData span3 = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		Label pkgAIDLabel = new Label(composite, SWT.LEFT);
		pkgAIDLabel.setText("Package AID");
		pkgAIDText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		pkgAIDText.setLayoutData(span3);
		pkgAIDText.setText(pkgAID);
		
		pkgAIDText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				pkgAID = text.getText();
				if (!OJCFCore.isAIDValid(pkgAID)) {
					// parent is the createControl argument, not the field of the same name.
					text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
					pkgAIDStatus = new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.OK, "AID must be 5 to 16 hexadecimal or octal numbers separated by spaces. Each of the numbers must be byte-length.", null);
				} else {
					text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
					pkgAIDStatus = Status.OK_STATUS;
				}
				doAIDStatusUpdate();
			}
			
		});
		
		// Runs once the modify listener is attached, so the AID shown here reaches pkgAID.
		setPackageAID();
		
		// Rows appear in creation order, so the package AID row sits between the container and
		// package rows.
		createPackageControls(composite, nColumns);
		
		createEnclosingTypeControls(composite, nColumns);
		
		createSeparator(composite, nColumns);
		
		GridData span = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		Label appletAIDLabel = new Label(composite, SWT.LEFT);
		appletAIDLabel.setText("Applet AID");
		final Text appletAIDText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		appletAIDText.setLayoutData(span);
		appletAIDText.setText(appletAID);
		
		appletAIDText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				Text text = (Text) e.getSource();
				appletAID = text.getText();
				if (!OJCFCore.isAIDValid(appletAID)) {
					text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
					appletAIDStatus = new Status(IStatus.ERROR, "com.sylario.ndk.ojcf.core", IStatus.OK, "AID must be 5 to 16 hexadecimal or octal numbers separated by spaces. Each of the numbers must be byte-length.", null);
				} else {
					text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
					appletAIDStatus = Status.OK_STATUS;
				}
				doAIDStatusUpdate();
			}
			
		});
		
		createTypeNameControls(composite, nColumns);
		
		createModifierControls(composite, nColumns);
		
		createSuperClassControls(composite, nColumns);
		
		createSuperInterfacesControls(composite, nColumns);
		
		createCommentControls(composite, nColumns);
		enableCommentControl(true);
		
		setControl(composite);
		
		Dialog.applyDialogFont(composite);
	}
}
