package com.sylario.ndk.ojcf.preferences.pages;

import com.sylario.ndk.ojcf.core.CardProfileManager;
import com.sylario.ndk.ojcf.core.OJCFCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This class is used to modify the OJCF preferences store - the user can provide his
 * own set of Card profiles. It supports:
 * <ul>
 * <li>set JavaCard&trade; Card profiles home location</li>
 * </ul>
 */
public class JCHomeLocationPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private FileFieldEditor cardProfileFieldEditor;
	
	public JCHomeLocationPage() {
		super(GRID);
		// This is the same node the card profile management page writes the path to.
		IPreferenceStore store = new ScopedPreferenceStore(
				ConfigurationScope.INSTANCE, "com.sylario.ndk.ojcf.core"); //$NON-NLS-1$
		// register property changes, so the FileFieldEditor
		// will eventually update its widgets with the new value of the property
		store.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals(
						"CARD_PROFILE_PATH")) { //$NON-NLS-1$
					Control control = getControl();
					// The listener outlives the page controls, so it does nothing once they are
					// disposed.
					if (control != null && !control.isDisposed()) {
						cardProfileFieldEditor.load();

					}
				}
			}			
		});

		setPreferenceStore(store);
		setDescription("Set JavaCard\u2122 Card profiles home location"); //$NON-NLS-1$
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {

		this.cardProfileFieldEditor =
			new FileFieldEditor(
					"CARD_PROFILE_PATH", //$NON-NLS-1$
					"&Card Profile Home:", //$NON-NLS-1$
					getFieldEditorParent());
		
		this.cardProfileFieldEditor.setFileExtensions(new String[] {"*.cprofile"}); //$NON-NLS-1$
		// Validates on every keystroke. The listener below also rebuilds a manager for each
		// keystroke to check the location.
		this.cardProfileFieldEditor.setValidateStrategy(StringFieldEditor.VALIDATE_ON_KEY_STROKE);
		this.cardProfileFieldEditor.getTextControl(getFieldEditorParent()).
			addModifyListener(
				new ModifyListener() {
					public void modifyText(ModifyEvent e) {
						updatePageControls();
					}
				});
		addField(cardProfileFieldEditor);
	}
	
	private void updatePageControls() {
		String cardProfileHome = this.cardProfileFieldEditor.getStringValue();
		// check the card profiles defined at the location
		setMessage(null);
		IStatus status = CardProfileManager.getInstance(cardProfileHome).getStatus();
		if (status.getSeverity() == IStatus.ERROR) {
			setMessage(status.getMessage(), IMessageProvider.ERROR);
			// An invalid location disables OK and Apply.
			setValid(false);
		} else {
			setValid(true);
		}
	}

	@Override
	/* OK pressed, commit the changes and leave */
	public boolean performOk() {
		// super stores the path first, so the classpath update sees the new location. The update
		// runs even when super returns false.
		boolean performOk = super.performOk();
		this.commitChanges();
		return performOk;
	}

	@Override
	/* apply pressed, commit the changes */
	protected void performApply() {
		super.performApply();
		this.commitChanges();
	}

	private void commitChanges() {
		try {
			// A failed update is only printed, so OK and Apply still succeed.
			OJCFCore.requestWorkspaceClasspathContainerUpdate();
		} catch (CoreException cex) {
			// for debug
			cex.printStackTrace();
		}
	}
}
