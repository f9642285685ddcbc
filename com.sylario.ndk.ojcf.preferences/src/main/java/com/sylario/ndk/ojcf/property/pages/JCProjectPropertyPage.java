/*
 * Project property page where a Java project picks the JavaCard profile it uses. createContents
 * resolves the selected element to an IJavaProject, reads the project's current profile ID and
 * fills a read-only combo with the names of the manager's valid profiles. Each combo position is
 * mapped back to its profile ID by data stored under the index as a string. The chosen profile's
 * details are shown in a CardProfileDetailsComposite. Changing the combo selection updates the
 * profileID field, and performOk stores that ID on the project and requests a classpath container
 * update.
 */
package com.sylario.ndk.ojcf.property.pages;

import com.sylario.ndk.ojcf.core.ActivatorCore;
import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.ui.CardProfileDetailsComposite;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * A JavaCard property page
 */
public class JCProjectPropertyPage extends PropertyPage implements IWorkbenchPropertyPage {

	/** The combo contains all profiles IDs */
	private Combo profileIDCombo;

	/** jcProject is the project from which property page is spawned */
    private IJavaProject jcProject;
    
    /**
     * The java card profile that is associated to the jcProject 
     */
    private String profileID;

	/**
	 * Creates the page and sets its description and preference store.
	 */
	public JCProjectPropertyPage() {
		super();
		setDescription("Select a JavaCard\u2122 profile");		
		setPreferenceStore(ActivatorCore.getDefault().getPreferenceStore());
		// Only OK and Cancel remain; the choice is saved in performOk.
		noDefaultAndApplyButton(); // we do not need the default button
	}

	/** 
	 * Section for combo selection between different profileIDs 
	 */
	protected Control createContents(Composite parent) {
		Group container = new Group(parent, SWT.NULL);
		GridLayout mainLayout = new GridLayout();
		container.setLayout(mainLayout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		/* Creating the composite fro JC Profile IDs */
		Composite composite1 = new Composite(container, SWT.NULL);
		GridLayout firstLayout = new GridLayout();
		firstLayout.numColumns = 2;
		firstLayout.verticalSpacing = 10;
		composite1.setLayout(firstLayout);
		composite1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label label = new Label(composite1, SWT.NULL);
		label.setText("JavaCard\u2122 Profile:");
		label.setToolTipText("Select a JavaCard\u2122 Profile");
		profileIDCombo = new Combo(composite1, SWT.DROP_DOWN | SWT.READ_ONLY);
		profileIDCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		profileIDCombo.setToolTipText("Select the JavaCard\u2122 Profile");

		/*
		 * Creates composite to display CardProfileDetailsComposite associated.
		 * to current combo selection
		 */
		Composite composite2 = new Composite(container, SWT.NULL);
		GridLayout secondLayout = new GridLayout();
		secondLayout.horizontalSpacing = 0;
		secondLayout.marginWidth = 0;
		composite2.setLayout(secondLayout);
		GridData  gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		composite2.setLayoutData(gd);

		//
		// Creates CardProfileDetailsComposite element
		//
		final CardProfileDetailsComposite detailsComposite = new CardProfileDetailsComposite(composite2, SWT.NULL);

		// Populating Combo card profile values
        jcProject = getJavaProject();
        // Returning null contents leaves only the error message on the page.
        if (jcProject == null) {
        	// the project is not a java project, so it can not be handled by this property page
        	setErrorMessage("Content can not be created because the select project is not a java project");
        	return null;
        }
        // The project's profile ID is taken from the message of the status that getProfileID
        // returns.
        profileID = OJCFCore.getProfileID(jcProject).getMessage();        
        container.setText(" Project Name : " + jcProject.getProject().getName() + " ");

        
        CardProfileManager cpm = OJCFCore.getCardProfileManager(true);
		IStatus status = cpm.getStatus(); 
		// Any severity other than OK aborts the page. Returning null leaves only the error
		// message visible.
		if (status != null && status.getSeverity() != IStatus.OK) {
			setErrorMessage("Content can not be created. Please go to Java Card preferences and select a compatible CardProfile home location.");
        	return null;
		} else {
			// index stays 0 when the project's ID is not among the valid profiles, so the first
			// entry is then selected.
			int index = 0;
			int i = 0;
			// i advances only after a successful lookup, so failed profiles leave no gaps. With
			// IDs [a, b, c] and b failing, the combo holds a at 0 and c at 1, under data keys "0"
			// and "1".
			for (String id : cpm.getValidProfileIDs()) {
				try {
					CardProfile tempProfile = cpm.getCardProfile(id);
					if (tempProfile.getId().equals(profileID)) {
						index = i;
					}
					profileIDCombo.add(tempProfile.getName(), i);
					profileIDCombo.setData(String.valueOf(i), id);
					i++;
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			profileIDCombo.select(index);
			CardProfile tempProfile=null;
			try {
				// A profile with ERROR status is still shown, with a message asking for a valid
				// one.
				tempProfile = cpm.getCardProfile(profileID);
				if (tempProfile.getStatus().getSeverity() == IStatus.ERROR) {
					setErrorMessage("Please choose a valid card profile");
				}
			} catch (CoreException jcex) {
				// If the project's ID cannot be loaded, the first ID from getProfileIDs is used
				// instead and the original error is shown in a dialog. The combo selection is left
				// at index.
				profileID = (String)cpm.getProfileIDs().iterator().next();
				try {
					tempProfile = cpm.getCardProfile(profileID);
					MessageDialog.openError(getShell(), "Invalid ID", jcex.getMessage());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			// Initialize the composite with the project's card profile.
			detailsComposite.setCardProfile(tempProfile);
		}


		//
		// Add Listener on immediate Profile ID Combo selection
		//
		profileIDCombo.addSelectionListener(new SelectionListener() {
			// Clears old errors, turns the selected index into a profile ID through its "index"
			// data key, shows that profile and calls performApply.
			private void updatePage() {
				setErrorMessage(null);
				int index = profileIDCombo.getSelectionIndex();
				profileID = (String)profileIDCombo.getData(String.valueOf(index));
				CardProfile cpTemp;
				try {
					cpTemp = cpm.getCardProfile(profileID);
					detailsComposite.setCardProfile(cpTemp);
					performApply();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				if (event.getSource() == profileIDCombo) {
					updatePage();
				}
			}

			public void widgetSelected(SelectionEvent event) {
				if (event.getSource() == profileIDCombo) {
					updatePage();
				}
			}
		});

		//
		// Select default element
		//
		profileIDCombo.setFocus();

		return container;
	}

	private IJavaProject getJavaProject() {
		// An IJavaProject element is used directly. Otherwise the element is adapted to IResource
		// and its project is wrapped if it has the Java nature. Any other case returns null.
		IAdaptable element= getElement();
		if (element instanceof IJavaProject) {
			return (IJavaProject) element;
		}

		IResource resource= null;
		resource= element.getAdapter(IResource.class);
		if (resource != null) {
			IProject jproject= resource.getProject();
			try {
				if (jproject.hasNature(JavaCore.NATURE_ID)) {
					return JavaCore.create(jproject);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void performApply() {
		super.performApply();
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

	@Override
	public boolean performOk() {
        // The chosen ID is stored before the container update is requested. If the update throws,
        // OK returns false instead of the superclass result.
        OJCFCore.setProfileID(jcProject, profileID);
        try {
        	OJCFCore.requestProjectClasspathContainerUpdate(jcProject);
        }
        catch (CoreException cex) {
        	cex.printStackTrace();
        	return false;
        }

		return super.performOk();
	}


}
