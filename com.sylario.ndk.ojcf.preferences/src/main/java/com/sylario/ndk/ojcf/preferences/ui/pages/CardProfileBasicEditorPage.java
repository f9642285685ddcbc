/*
 * Shows and edits the basic card profile fields in a three-column grid: name, ID, description,
 * Java Card kit directory and converter file, with browse buttons for the two paths. The
 * superclass constructor calls addPageControls, which builds the widgets and runs
 * initializeDeviceState; setCardProfile runs it again to fill the fields once a profile is given.
 * Each text edit asks the owning editor dialog to recheck completion, and commitCardProfileChanges
 * copies the field text back into the profile. The External API button opens a dialog whose chosen
 * classpaths and export paths are added to the editor dialog.
 */
package com.sylario.ndk.ojcf.preferences.ui.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.ui.CardProfileDetailsComposite;
import com.sylario.ndk.ojcf.ui.ExternalAPIDialog;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CardProfileBasicEditorPage extends AbstractCardProfileEditorPage {
    
    /**
     * These widget fields are assigned in addPageControls, which runs inside the superclass
     * constructor. They must stay without initializers, because subclass field initializers run
     * after super() returns and would overwrite the widgets with null.
     */
    private Text nameText;
    private Text idText;
    private Text descriptionText;
    private Text converterPathText;
    private Text jcdkPathText;
    private Button converterPathBrowseButton, jcdkPathBrowseButton;
    private CardProfileDetailsComposite detailsComposite;
    
    private Button externalAPIButton;
    
    /**
     * Get the profile name
     * 
     * @return profile name
     */
	public String getProfileName() {
		// Reads the field's live text, which can differ from the profile until
		// commitCardProfileChanges copies it.
		return this.nameText.getText();
	}
	
	/**
	 * Get the profile ID
	 * 
	 * @return profile ID
	 */
	public String getProfileID() {
		return this.idText.getText();
	}
	
	public String getProfileDescription() {
		return this.descriptionText.getText();
	}
	
	public String getProfileConverterPath() {
		return this.converterPathText.getText();
	}
	
	public String getProfilejcdkPath() {
		return this.jcdkPathText.getText();
	}
    
    public CardProfileBasicEditorPage(Composite parent, int style, boolean isNew) {
        super(parent, style);
        // isNew is set only after super() returns, so the first initializeDeviceState call from
        // addPageControls sees false. The ID field's editability matches isNew only after
        // setCardProfile runs initializeDeviceState again.
        this.isNew = isNew;
    }

    // add your controls to this method 
    @Override
    protected void addPageControls(Composite parent) {

        // All five text fields share this listener, so every keystroke triggers validatePage; that
        // does nothing until the editor dialog has been set.
        ModifyListener modifyListener = new ModifyListener(){
            public void modifyText(ModifyEvent e) {
                validatePage();
            }
        };
        
        //parent is an empty composite initialized with a layoutData, and a layout
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The three columns are the label, the field, and either a browse button or an empty
        // placeholder label.
        parent.setLayout(new GridLayout(3, false));

        //field name        
        GridData gridData;        
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 300;

        Label label;
            label = new Label(parent, SWT.NONE);
            label.setText("Name:");
            
            nameText = new Text(parent, SWT.BORDER);
            nameText.setLayoutData(gridData);
            nameText.addModifyListener(modifyListener);
            
            // The empty label fills the third column, so the next label starts a new row.
            new Label(parent, SWT.NONE);


        label = new Label(parent, SWT.NONE);
        label.setText("ID:");        
        
        idText = new Text(parent, SWT.BORDER);
        idText.setLayoutData(gridData);
        idText.addModifyListener(modifyListener);
        
        new Label(parent, SWT.NONE);
        
        label = new Label(parent, SWT.NONE);
        label.setText("Description:");
        
        descriptionText = new Text(parent, SWT.BORDER);
        descriptionText.setLayoutData(gridData);
        descriptionText.addModifyListener(modifyListener);
		
		new Label(parent, SWT.NONE);
		
        label = new Label(parent, SWT.NONE);
        label.setText("JavaCard\u2122 path:");
        
        jcdkPathText = new Text(parent, SWT.BORDER);
        jcdkPathText.setLayoutData(gridData);
        jcdkPathText.addModifyListener(modifyListener);
		jcdkPathBrowseButton = new Button(parent, SWT.PUSH);
        jcdkPathBrowseButton.setText("Browse...");
        jcdkPathBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The JCDK path is a directory, so it uses browseDir; the converter below is a
                // file and uses browse.
                browseDir(jcdkPathText);
            }});
			
        label = new Label(parent, SWT.NONE);
        label.setText("Converter path:");
        
        converterPathText = new Text(parent, SWT.BORDER);
        converterPathText.setLayoutData(gridData);
        converterPathText.addModifyListener(modifyListener);
		converterPathBrowseButton = new Button(parent, SWT.PUSH);
        converterPathBrowseButton.setText("Browse...");
        converterPathBrowseButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                browse(converterPathText);
            }});
			
		
		
        // External API button
        this.externalAPIButton = new Button(parent, SWT.NONE);
        this.externalAPIButton.setText("Add External API");
        GridData buttonGD = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        // Spanning all three columns gives the button a row of its own, centred in that row.
        buttonGD.horizontalSpan = 3;
        this.externalAPIButton.setLayoutData(buttonGD);
        this.externalAPIButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // do ExternalAPIDialog call 
                addExternalAPI();
            }
        });
        
        // Add a blank label
        Label blankLabel = new Label(parent, SWT.NONE);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Spans a full row as a spacer between the button and the details composite.
        gd.horizontalSpan = 3;
        blankLabel.setLayoutData(gd);
        
        // Detail composite        
        this.detailsComposite = new CardProfileDetailsComposite(parent, SWT.NONE, 3);
        
        // Send changes to the adequate fields
        initializeDeviceState();
    }


    /**
     * Writes all five fields into cardProfile, so a profile must have been set first. The ID is
     * copied even when its field is read-only.
     */
    @Override
    public void commitCardProfileChanges() throws CoreException {
        //reflect to the card profile any changes done in fields
        cardProfile.setName(nameText.getText());
        cardProfile.setId(idText.getText());
        cardProfile.setDescription( descriptionText.getText());
        cardProfile.setJCDKPath(jcdkPathText.getText());
        cardProfile.setConverter(converterPathText.getText());
    }

    @Override
    public String getDescription() {
        return "Specify the basic information that defines the card profile";
    }

    @Override
    public String getTitle() {
        return "Basic";
    }
    
    @Override
    public void setCardProfile(CardProfile cardProfile) {
        super.setCardProfile(cardProfile);
        // Refills the fields, because the profile usually arrives after the constructor has built
        // them with no profile.
        initializeDeviceState();
    }
    
	/**
     * Prompt the user to select a file for the given field.
     *
     * @param textField The data item for which the user is to select a file.
     */
    protected void browse(Text textField) {
        FileDialog fDialog = new FileDialog(
            getShell(),
            SWT.OPEN
        );
        fDialog.setText("Select path");
        // Walks up from the typed path to its nearest existing ancestor to preselect it. For
        // "/opt/jc/bin/conv.jar", when only "/opt/jc/bin" exists, that directory is preset. Empty
        // text yields no existing file and a null parent, so nothing is preset.
        File currentFile = new File(textField.getText());

        while(currentFile != null) {
            if(currentFile.exists()) {
                fDialog.setFileName(currentFile.toString());
                break;
            }

            currentFile = currentFile.getParentFile();
        }
        String filename = fDialog.open();

        // A cancelled dialog returns null, which leaves the field unchanged.
        if(filename != null) {
            textField.setText(filename);
        }
    }
    
    /**
     * Prompt the user to select a directory for the given field.
     *
     * @param textField The data item for which the user is to select a directory.
     */
    protected void browseDir(Text textField) {
        DirectoryDialog fDialog = new DirectoryDialog(
            getShell(),
            SWT.OPEN
        );
        fDialog.setText("Select directory");
        File currentFile = new File(textField.getText());

        while(currentFile != null) {
            if(currentFile.exists()) {
                // A directory dialog takes a filter path rather than a file name.
                fDialog.setFilterPath(currentFile.toString());
                break;
            }
            currentFile = currentFile.getParentFile();
        }
        String filename = fDialog.open();
        if(filename != null) {
            textField.setText(filename);
        }
    }

	/**
	 * Launch external API dialog.
	 */
	private void addExternalAPI() {
		ExternalAPIDialog dialog = new ExternalAPIDialog(getShell());
        // The local dialog shadows the inherited field: this.dialog is the editor dialog, and the
        // external API dialog is shown on its temporary profile rather than on cardProfile.
        CardProfile temporaryCardProfile = this.dialog.getTemporaryCardProfile();
		dialog.setCardProfile(temporaryCardProfile);
		dialog.open();
		try
		{
			// Runs once open() returns and adds whatever paths the external API dialog reports. If
			// the first call throws IOException, the export paths are not added, and the exception
			// is only printed.
			this.dialog.addClasspath(dialog.getClasspathsAsStringArrayList());
			this.dialog.addExportpath(dialog.getExportpathsAsStringArrayList());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
    
    /**
     * Fill the fields from the card profile and update their enablement.
     *
     */
    private void initializeDeviceState() {
		// name is always editable, ID only for a new card profile
		this.nameText.setEditable(true);
		// The name is always editable, but the ID is editable only for a new profile.
		this.idText.setEditable(isNew);
		// On the first call from addPageControls no profile is set yet, so the fields stay empty
		// and only the editability above is applied.
		if (nameText != null && this.cardProfile != null) {
			nameText.setText(cardProfile.getName());
			idText.setText(cardProfile.getId());
			descriptionText.setText(cardProfile.getDescription());
			String converterpath = cardProfile.getConverter();
			converterPathText.setText(converterpath);
			converterPathBrowseButton.setEnabled(true);
			jcdkPathBrowseButton.setEnabled(true);
			jcdkPathText.setEnabled(true);
			jcdkPathText.setText(cardProfile.getJCDKPath());
			IStatus jcdkPathStatus = cardProfile.getJCDKPathStatus();
			// The External API button needs a JCDK path status that exists and is not an error. A
			// null status disables it just as an error does.
			if ((jcdkPathStatus == null) || (jcdkPathStatus.matches(IStatus.ERROR))) {
				this.externalAPIButton.setEnabled(false);
			}else{
				this.externalAPIButton.setEnabled(true);
			}

			detailsComposite.setCardProfile(cardProfile); 
		}
	}

	/* (non-Javadoc)
	 * @see com.sylario.ndk.ojcf.preferences.ui.pages.AbstractCardProfileEditorPage#validatePage()
	 */
	@Override
	protected void validatePage() {
		// This page has no checks of its own, so it defers to the editor dialog's completion
		// check.
		validatePages();		
	}

	/**
	 * Gets the external api button.
	 * 
	 * @return Returns the external API button.
	 */
	public Button getExternalAPIButton() {
		return externalAPIButton;
	}
}
