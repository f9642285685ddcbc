/*
 * Lists the card profiles held by a CardProfileManager loaded from the CARD_PROFILE_PATH value in
 * the core plugin's configuration-scope store, and lets the user import, export, create, edit,
 * duplicate and delete them. On construction and on each change of that property,
 * updateCardProfileManager reloads the manager and writes a copy of its profiles to the path plus
 * "_bak"; performDefaults reloads the manager from that copy, while OK and Cancel delete it. The
 * table viewer pulls its rows from the manager through the inner content provider, and the button
 * states follow the current selection. Apply and OK write the profiles back to the configured
 * path, and Apply falls back to a save dialog when that write fails.
 */
package com.sylario.ndk.ojcf.preferences.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.preferences.JCPreferences;
import com.sylario.ndk.ojcf.preferences.ui.CardProfileTableLabelProvider;
import com.sylario.ndk.ojcf.preferences.ui.EditCardProfileActionDelegate;
import com.sylario.ndk.ojcf.preferences.ui.TableColumnInfo;
import com.sylario.ndk.ojcf.preferences.ui.TableViewerConfiguration;
import com.sylario.ndk.ojcf.ui.OJCFUI;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This page is used to modify the preferences store - the user can provide his
 * own set of Card profiles. It supports:
 * <ul>
 * <li>displaying a list of existing Card profiles in a component
 * specifically for this purpose</li>
 * <li>importing a Card profile from a user-provided external registry and
 * storing that Card profile in the preferences store</li>
 * </ul>
 */
public class CardProfileManagementPreferences extends PreferencePage implements IWorkbenchPreferencePage {
	
	public static final String ID = "com.sylario.ndk.ojcf.preferences.pages.CardProfileManagementPreferences"; //$NON-NLS-1$
	/**
	 * Used both as the table's minimum layout width and as the width handed to
	 * TableViewerConfiguration.
	 */
	private static final int DEFAULT_TABLE_WIDTH = 500;
	/**
	 * Three columns given to TableViewerConfiguration in createTableViewer; their order here is
	 * the order they appear in the table.
	 */
	private static final TableColumnInfo[] COLUMN_INFO = {
		new TableColumnInfo("Name", 30f, null), //$NON-NLS-1$
		new TableColumnInfo("Profile ID", 20f, null), //$NON-NLS-1$
		new TableColumnInfo("Description", 45f, null), //$NON-NLS-1$
	};

	private static final Object[] NO_ELEMENTS = new Object[0];
	/**
	 * Reassigned by updateCardProfileManager and performDefaults; every button handler returns
	 * early while it is null.
	 */
	private CardProfileManager cpm = null;
	/**
	 * Path read from the preferences; commitChanges and performOk write the profiles back here.
	 */
	private String cardProfilePath = null;
	// backup of the card profiles, used by Restore Defaults
	// to roll back the modifications
	private String cardProfilePathBak = null;

	/**
	 * Kept as a field so performOk can check whether the table has any rows.
	 */
	private Table table;
	private CheckboxTableViewer viewer;
	private Button importButton;
	private Button exportButton;
	private Button newButton;
	private Button editButton;
	private Button duplicateButton;
	private Button deleteButton;
	
	/**
	 * Empty action passed to the edit delegates' run and selectionChanged; its enabled state is
	 * read to enable the Edit button.
	 */
	private IAction editAction;
	/**
	 * Rebuilt on every selection change for the first selected profile, and null when nothing is
	 * selected.
	 */
	private IActionDelegate editDelegate;
	
	/**
	 * Ignores the viewer input and asks the manager for its profiles on every refresh.
	 */
	private class TableContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			Object[] elements = NO_ELEMENTS;
			// Copies the profiles into a fresh map so the viewer gets a snapshot array; with no
			// manager the result is an empty array.
			HashMap<String, CardProfile> cardProfiles = new HashMap<String, CardProfile>();
			if (cpm != null) {
				cardProfiles.putAll(cpm.getProfiles());
			}
			elements = cardProfiles.values().toArray(new CardProfile[cardProfiles.size()]);
			return elements;
		}

		public void dispose() {
			// ignore
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// ignore
		}

	}
	
	public CardProfileManagementPreferences() {
		super("Manage Card Profiles"); //$NON-NLS-1$
		setDescription("Specify the card profiles to be used by JavaCard\u2122 projects"); //$NON-NLS-1$
		// Configuration-scope node of the core plugin, which holds the same CARD_PROFILE_PATH key
		// that JCHomeLocationPage edits.
		IPreferenceStore store = new ScopedPreferenceStore(
				ConfigurationScope.INSTANCE, "com.sylario.ndk.ojcf.core"); //$NON-NLS-1$
		setPreferenceStore(store);
		// register property changes, so the card profile manager is reloaded
		// and the viewer refreshed with the new value of the property
		store.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals(
						"CARD_PROFILE_PATH")) { //$NON-NLS-1$
					Control control = getControl();
					if (control != null && !control.isDisposed()) {
						updateCardProfileManager();
						viewer.refresh(true, true);
					}
				}
			}
		});

		// Loads the manager before any widgets exist, so an error status shows up as the page
		// message once the page opens.
		updateCardProfileManager();
		
		// prepare the action to "edit" card profiles
		editAction = new Action() {
		};
	}
	
	/**
	 * Deletes the old backup first because the path may have changed; for a path "/x/p.cprofile"
	 * the new backup is "/x/p.cprofile_bak".
	 */
	private void updateCardProfileManager() {
		deleteTempFile();

		cardProfilePath = JCPreferences.getCARD_PROFILE_PATH();
		cpm = CardProfileManager.getInstance(cardProfilePath);
		if ( cpm.getStatus().getSeverity() == IStatus.ERROR ) {
			setMessage("Set a correct JavaCard\u2122 Card profiles home location and Press on the Apply button.", IMessageProvider.ERROR); //$NON-NLS-1$
		} else {
			setMessage(null);
		}
		// With no path there is no backup, and performDefaults then does nothing.
		if ( cardProfilePath == null || cardProfilePath.isEmpty()) {
			cardProfilePathBak = null;
			return;
		}
		cardProfilePathBak = cardProfilePath + "_bak"; //$NON-NLS-1$
		// Writes the current profiles to the backup; errors go to OJCFUI.shell because this also
		// runs from the constructor, before the page has a control.
		IStatus status = cpm.store(cardProfilePathBak);
		if ( status.getSeverity() == IStatus.ERROR ) {
			MessageDialog.openError(
					OJCFUI.shell,
					"Error storing card profile manager", //$NON-NLS-1$
					status.getMessage()); 
		}
	}
	
	@Override
	protected void performDefaults() {
		// override the behaviour to restore default preference values to
		// reload the Card Profile Manager from the backup of user's Card profiles

		if ( cardProfilePathBak == null || cardProfilePathBak.isEmpty()) {
			return;
		}
		
		// Only the manager is replaced; cardProfilePath is left as it was, so a later Apply or OK
		// writes the restored profiles to the configured path.
		cpm = CardProfileManager.getInstance(cardProfilePathBak, true);
		if (cpm.getStatus().getSeverity() == IStatus.ERROR) {
			MessageDialog.openError(
					getShell(),
					"Error storing card profile manager", cpm.getStatus().getMessage()); //$NON-NLS-1$
		}
		this.viewer.refresh(true);
	}

	@Override
	/**
	 * Apply the changes but not close the preference dialog
	 */
	protected void performApply()
	{
		this.commitChanges();
	}
	
	@Override
	/* OK pressed, we store the Card Profile Manager */
	public boolean performOk() {
		// with an empty table, just store the card profile manager
		if (table.getItems().length == 0) {
			if ( this.cpm != null ) {
				this.cpm.store(cardProfilePath);
			}
		} else {
			this.commitChanges();
		}
		// The backup is dropped only after the profiles have been written.
		deleteTempFile();
		return super.performOk();
	}
	
	@Override
	/* CANCEL pressed, we COMMIT nothing */
	public boolean performCancel() {
		// drop the backup file
		deleteTempFile();
		return super.performCancel();
	}
	
	private void commitChanges() {
		// Selection is captured up front and put back at the end, since the refresh after a
		// save-as can disturb it.
		ISelection selection = viewer.getSelection();
		if ( cpm != null ) {
			// A failed write to the configured path leads the user to pick another .cprofile file
			// to write to.
			IStatus status = cpm.store(cardProfilePath);
			if ( status.getSeverity() == IStatus.ERROR ) {
				MessageDialog.openError(
						getShell(),
						"Error storing card profile manager", //$NON-NLS-1$
						status.getMessage() +
						"\nPlease create a .cprofile to store these profile."); //$NON-NLS-1$
				{
					// open a save-as dialog to the user
					FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
					// set filter extensions
					fileDialog.setFilterExtensions(new String[] {"*.cprofile"}); //$NON-NLS-1$
					String filename = fileDialog.open();
					if ((filename != null) && (!filename.isEmpty())) {
						status = cpm.store(filename);
						if ( status.getSeverity() == IStatus.ERROR ) {
							MessageDialog.openError(
									getShell(),
									"Error storing card profile manager", //$NON-NLS-1$
									status.getMessage());
						} else {
							// The new path is saved only once the profiles are written there. Saving
							// it fires the property listener, which reloads the manager and rewrites
							// the backup for the new path.
							viewer.refresh(true, true);
							// set this location to preferences
							getPreferenceStore().setValue("CARD_PROFILE_PATH", filename); //$NON-NLS-1$
						}
					}
				}				
			}
		}
		// Restores the selection captured before the write.
		viewer.setSelection(selection);
	}
	
	/**
	 * cardProfilePathBak is not cleared after deletion, so a later call tries the same file again
	 * and prints the failure message.
	 */
	private void deleteTempFile() {
		if ( cardProfilePathBak == null ) {
			return;
		}
		File tempFile = new File(cardProfilePathBak);
		if ( !tempFile.delete() ) {
			System.out.println("Can't Delete Temp File :" + cardProfilePathBak); //$NON-NLS-1$
		}		
	}

	/**
	 * Any exception while building the table and buttons is printed, and the page shows a
	 * read-only error panel instead.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control control = null;
		try {
			control = createDeviceContents(parent);
			
		} catch ( Exception ex ) {
			ex.printStackTrace();
			control = createErrorContents(parent, ex);
		}
		
		return control;
	
		
	}
	
	private Control createDeviceContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Two columns: the table on the left and a single column of buttons on the right.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		GridData gridData = new GridData(GridData.FILL_BOTH);		
		// Table gets at least 500 pixels of width and asks for 400 pixels of height.
		gridData.minimumWidth = DEFAULT_TABLE_WIDTH;
		gridData.heightHint = 400;
		
		viewer = createTableViewer(composite);
		viewer.getTable().setLayoutData(gridData);

		Composite buttonComposite = new Composite(composite, SWT.NONE);
		buttonComposite.setLayout(new GridLayout(1, true));
		buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		importButton = new Button(buttonComposite, SWT.PUSH);
		importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		importButton.setText("Import..."); //$NON-NLS-1$
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleImportCardProfile();
			}
		});
		
		exportButton = new Button(buttonComposite, SWT.PUSH);
		exportButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		exportButton.setText("Export..."); //$NON-NLS-1$
		exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleExportCardProfile();
			}
		});

		newButton = new Button(buttonComposite, SWT.PUSH);
		newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newButton.setText("New..."); //$NON-NLS-1$
		newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleNewButton();
			}
		});
		
		editButton = new Button(buttonComposite, SWT.PUSH);
		editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		editButton.setText("Edit..."); //$NON-NLS-1$
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditButton();
			}
		});

		duplicateButton = new Button(buttonComposite, SWT.PUSH);
		duplicateButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		duplicateButton.setText("Duplicate"); //$NON-NLS-1$
		duplicateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDuplicateButton();
			}
		});
		
		deleteButton = new Button(buttonComposite, SWT.PUSH);
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deleteButton.setText("Delete"); //$NON-NLS-1$
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDeleteButton();
			}
		});
		
		// Sets the initial states; with nothing selected, Edit, Duplicate and Delete start
		// disabled.
		updateButtonEnablement(viewer.getSelection());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonEnablement(event.getSelection());
			}
		});
		return composite;
	}

	private Control createErrorContents(Composite parent, Exception ex) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		String text = "An error (" + ex.getClass().getName() + ": " + ex.getMessage() //$NON-NLS-1$ //$NON-NLS-2$
				+ ") occurred reading the card profile registry.\n" //$NON-NLS-1$
				+ "Please consult the error log for more information."; //$NON-NLS-1$

		Text errorText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
		errorText.setLayoutData(new GridData(GridData.FILL_BOTH));
		errorText.setText(text);
		
		return composite;
	}

	private CheckboxTableViewer createTableViewer(Composite composite) {
		// MULTI lets several rows be selected, which Delete handles one by one; Duplicate needs
		// exactly one.
		int styles =
			SWT.MULTI | 
			SWT.BORDER | 
			SWT.V_SCROLL |
			SWT.HIDE_SELECTION |
			SWT.FULL_SELECTION;
		
		table = new Table(composite, styles);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		CheckboxTableViewer viewer = new CheckboxTableViewer(table);
		viewer.setContentProvider(new TableContentProvider());
		viewer.setLabelProvider(new CardProfileTableLabelProvider());
		// Double-click edits the first selected profile through editCardProfile, which returns
		// early when no edit delegate is set.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection)event.getSelection();
				CardProfile cardProfile = (CardProfile)selection.getFirstElement();
				editCardProfile(cardProfile);
			}
		});
		
		// A newly created settings object, not loaded from any file here.
		IDialogSettings viewerSettings = new DialogSettings("cardProfileManagementViewerSettings"); //$NON-NLS-1$
		TableViewerConfiguration viewerConfiguration =
			new TableViewerConfiguration(viewerSettings, DEFAULT_TABLE_WIDTH, COLUMN_INFO, 1);
		viewerConfiguration.configure(viewer);
		// Any input object triggers getElements; the content provider does not look at it.
		viewer.setInput(new Object());
		
		return viewer;
	}

	/**
	 * Runs the delegate built for the current selection rather than one built from the argument;
	 * on dialog code 0 it refreshes the row and stores the edited profile in the manager under its
	 * id.
	 */
	private void editCardProfile(CardProfile profile) {
		if ((cpm == null) || (editDelegate == null)) {
			return;
		}
		editDelegate.run(editAction);
		// 0 is the OK return code of the edit dialog
		if(((EditCardProfileActionDelegate)editDelegate).getDialogReturnedCode() == 0) {
			viewer.refresh(profile, true);
			IStatus status = cpm.modifyCardProfile(profile.getId(), profile);
			if ( status.getSeverity() == IStatus.ERROR ) {
				MessageDialog.openError(
						getShell(),
						"Error by modifying card profile", //$NON-NLS-1$
						status.getMessage()); 
			}
		}		
	}
	
	private CardProfile getSelectedCardProfile() {
		// Returns the first selected profile, or null when the selection is empty.
		return (CardProfile)((IStructuredSelection)viewer.getSelection()).getFirstElement();
	}
	
	private IStructuredSelection getSelectedCardProfiles() {
		return (IStructuredSelection)viewer.getSelection();
	}
	
	/**
	 * Import goes through the static CardProfileManager.importCardProfiles rather than cpm; the
	 * table is refreshed even after an error.
	 */
	private void handleImportCardProfile() {
		if ( cpm == null ) {
			return;
		}
		// open a file dialog to the user
		FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
		// set filter extensions
		fileDialog.setFilterExtensions(new String[] {"*.cprofile"}); //$NON-NLS-1$
		String filename =fileDialog.open();
		if ((filename != null) && (!filename.isEmpty())) {
			IStatus status = CardProfileManager.importCardProfiles(filename);
			if ( status.getSeverity() == IStatus.ERROR ) {
				MessageDialog.openError(
						getShell(),
						"Error by importing card profiles", //$NON-NLS-1$
						status.getMessage()); 
			}						
			viewer.refresh(true, true);
		}
	}

	/**
	 * Writes the current profiles to the chosen file; the CARD_PROFILE_PATH preference is left
	 * unchanged.
	 */
	private void handleExportCardProfile() {
		if ( cpm == null ) {
			return;
		}
		// open a save-as dialog to the user
		FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
		// set filter extensions
		fileDialog.setFilterExtensions(new String[] {"*.cprofile"}); //$NON-NLS-1$
		String filename = fileDialog.open();
		if ((filename != null) && (!filename.isEmpty())) {
			IStatus status = cpm.store(filename);
			if ( status.getSeverity() == IStatus.ERROR ) {
				MessageDialog.openError(
						getShell(),
						"Error by storing card profile manager", //$NON-NLS-1$
						status.getMessage()); 
			}						
			viewer.refresh(true, true);
		}
	}
	
	private void handleEditButton() {
		editCardProfile(getSelectedCardProfile());
	}

	/**
	 * Opens the edit dialog in create mode for a blank profile; this method does not add it to the
	 * manager, and the table is refreshed whatever the dialog returns.
	 */
	private void handleNewButton() {
		if (cpm == null) {
			return;
		}
		CardProfile newCardProfile = new CardProfile();
		IActionDelegate delegate = new EditCardProfileActionDelegate(newCardProfile,
				true, getShell());
		delegate.run(editAction);
		viewer.refresh(true);
	}

	/**
	 * Only reachable with exactly one row selected, since Duplicate is enabled only then.
	 */
	private void handleDuplicateButton() {
		if ( cpm == null ) {
			return;
		}
		// clone a card profile and modify its id, name
		CardProfile cardProfile = getSelectedCardProfile();
		// Example: id "p1" named "Basic" becomes id "p1_dup" named "Basic Duplicated", with all
		// other fields copied.
		CardProfile clonedCardProfile =
			new CardProfile(
				cardProfile.getId() + "_dup", //$NON-NLS-1$
				cardProfile.getName() + " Duplicated", //$NON-NLS-1$
				cardProfile.getDescription(), 
				cardProfile.getJCDKPath(), 
				cardProfile.getConverter(), 
				cardProfile.getClasspath(), 
				cardProfile.getExportpath());
		// Added through the static CardProfileManager.addCardProfile; the clone is then selected
		// in the refreshed table.
		IStatus status = CardProfileManager.addCardProfile(clonedCardProfile.getId(), clonedCardProfile);
		if ( status.getSeverity() == IStatus.ERROR ) {
			MessageDialog.openError(
					getShell(),
					"Error by adding card profile", //$NON-NLS-1$
					status.getMessage()); 
		}						

		viewer.refresh(true);
		viewer.setSelection(new StructuredSelection(clonedCardProfile));
	}

	private void handleDeleteButton() {
		if ( cpm == null ) {
			return;
		}
		IStructuredSelection selection = getSelectedCardProfiles();
		// Each selected profile is removed by id; a failure shows a dialog and the loop goes on
		// with the next one.
		for (@SuppressWarnings("unchecked") Iterator<CardProfile> iter =
			selection.iterator(); iter.hasNext(); ) {
			CardProfile cardProfile = iter.next();
			IStatus status = cpm.removeCardProfile(cardProfile.getId());
			if ( status.getSeverity() == IStatus.ERROR ) {
				MessageDialog.openError(
						getShell(),
						"Error by removing card profile", //$NON-NLS-1$
						status.getMessage()); 
			}						
		}
		viewer.refresh();
	}

	private void updateButtonEnablement(ISelection selection) {
		// Reads the viewer's own selection for the profile and the count; the parameter is only
		// forwarded to the delegate.
		CardProfile cardProfile = getSelectedCardProfile();

		this.editDelegate = (cardProfile == null ? null : findActionDelegate(cardProfile, false));
		if(editDelegate != null) {
			editDelegate.selectionChanged(editAction, selection);
		}

		// Example: with two rows selected, Duplicate is off, Delete is on, and Edit depends on the
		// delegate built for the first row.
		int selectedCount = ((IStructuredSelection) viewer.getSelection()).size();

		duplicateButton.setEnabled(selectedCount == 1);

		editButton.setEnabled((editDelegate != null) && editAction.isEnabled());
		deleteButton.setEnabled(selectedCount > 0);
	}

	private IActionDelegate findActionDelegate(CardProfile cardProfile, boolean isNew) {
		// A new delegate is built on every call; isNew is false for edits and true only in
		// handleNewButton.
		return new EditCardProfileActionDelegate(cardProfile, isNew, getShell());
	}
	
	public void init(IWorkbench workbench) {
	}
}
