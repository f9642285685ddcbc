/*
 * Hosts a card profile editor in a dialog, with a message area above three tabs: basic settings,
 * classpath and export path. createDialogArea builds the pages and hands them the profile.
 * updateCompletionState assembles a temporary CardProfile from the pages' current values, picks
 * the message to show, and enables or disables the OK and external API buttons. Pressing OK
 * commits every page into the profile and, for a new profile, registers it with
 * CardProfileManager. setCardProfile works whether it is called before or after the dialog area
 * exists.
 */
package com.sylario.ndk.ojcf.preferences.ui.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.CardProfileManager;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class CardProfileEditorDialog extends Dialog {
	private TabFolder tabFolder;
	private AbstractCardProfileEditorPage[] pages;
	/**
	 * When true the profile is new: updateCompletionState rejects an identifier that
	 * CardProfileManager already knows, and OK registers the profile.
	 */
	private boolean isNew = false;
	
	private CardProfile cardProfile;	
	private Label messageImageLabel;
    private Label messageText;
    /**
     * Rebuilt from the pages' values on every updateCompletionState call, and null until the first
     * call.
     */
    private CardProfile cardProfileTemp;
    
    private CardProfileBasicEditorPage basicEditor;
    private CardProfileClasspathEditorPage classpathEditor;
    private CardProfileExportpathEditorPage exportpathEditor;
	
	public CardProfileEditorDialog(Shell parentShell,boolean isNew) {
		super(parentShell);
		this.isNew = isNew;
	}
	
	public CardProfileEditorDialog(IShellProvider parentShell,boolean isNew) {
		super(parentShell);
		this.isNew = isNew;
	}
	
	public void setCardProfile(CardProfile cardProfile) {
		this.cardProfile = cardProfile;
		// Before createDialogArea there are no pages, so the profile is only kept here and passed
		// to the pages when they are created.
		if(pages != null)
			setCardProfileOnPages(cardProfile);
	}

	private void setCardProfileOnPages(CardProfile cardProfile) {
		for(int i = 0; i < pages.length; i++ ) {
			pages[i].setCardProfile(cardProfile);
		}
	}
	
	protected CardProfile getTemporaryCardProfile() {
		return cardProfileTemp;
	}
	
	void setErrorMessage(String message) {
        setMessage(message, IStatus.ERROR);
    }
	
	/**
	 * A null message clears both the text and the image whatever the severity. OK shows the text
	 * with no image, INFO and WARNING show their own images, and ERROR or any other severity shows
	 * the error image.
	 */
	void setMessage(String message,int statusSeverity) {
        if(message==null){
        	updateText("",null); //$NON-NLS-1$
        } else{
        	switch (statusSeverity) {
        		case IStatus.OK:
        			updateText(message,null);
        			break;
        		case IStatus.INFO:
        			updateText(message,JFaceResources.getImage("dialog_messasge_info_image")); //$NON-NLS-1$
        			break;
        		case IStatus.WARNING:
        			updateText(message,JFaceResources.getImage("dialog_messasge_warning_image")); //$NON-NLS-1$
        			break;
        		default:
        			updateText(message,JFaceResources.getImage("dialog_message_error_image")); //$NON-NLS-1$
        	}
        }
    }
	
	/**
	 * Does nothing until createDialogArea has created the pages, because it reads the basic,
	 * classpath and export path editors directly.
	 */
	void updateCompletionState() {
		if(pages != null) {
			boolean complete = false;
			
			String profileName = null;
			String profileID = null;
			String profileDescription = null;
			String profileConverterPath = null;
			String profilejcdkPath = null;
			ArrayList<String> profileClasspath = null;
			ArrayList<String> profileExportpath = null;
			Button externalAPIButton = null;
			
			profileName = basicEditor.getProfileName();
			profileID = basicEditor.getProfileID();
			profileDescription = basicEditor.getProfileDescription();
			profileConverterPath = basicEditor.getProfileConverterPath();
			profilejcdkPath = basicEditor.getProfilejcdkPath();
			externalAPIButton = basicEditor.getExternalAPIButton();
			
			profileClasspath = classpathEditor.getClasspathAsStringArrayList();
			profileExportpath = exportpathEditor.getExportpathAsStringArrayList();			
			
			cardProfileTemp = new CardProfile(profileID, profileName, profileDescription, profilejcdkPath, profileConverterPath, profileClasspath, profileExportpath);
            final IStatus cardProfileStatus = cardProfileTemp.getStatus();           
            final CardProfileManager cpm = CardProfileManager.getInstance();
            
            // Checks run in order and the first match wins: a duplicate identifier on a new
            // profile, then an error status, then a warning. Only the warning and success branches
            // allow OK.
            if( isNew && cpm.containsID(cardProfileTemp.getId())) {
            	setErrorMessage("Card Profile Identifier already exists.");
            } else if(cardProfileStatus.matches(IStatus.ERROR)) {
            	setErrorMessage(cardProfileStatus.getMessage());
            } else if (cardProfileStatus.matches(IStatus.WARNING)) {					
            	setMessage(cardProfileStatus.getMessage(),IStatus.WARNING);
				complete = true;        			// also enable OK, the user can chose to continue
        	} else {
        		setErrorMessage(null);
        		complete = true;
        	}
                    
            // The external API button depends only on the JCDK path status: it is enabled when
            // that status exists and is not an error, whatever message was chosen above.
            IStatus jcdkPathStatus = cardProfileTemp.getJCDKPathStatus();
            
            if(jcdkPathStatus != null && !jcdkPathStatus.matches(IStatus.ERROR))
            	externalAPIButton.setEnabled(true);
            else
            	externalAPIButton.setEnabled(false);
            
			// The OK button is null while the dialog area is still being built, because JFace
			// creates the button bar after createDialogArea, so validation at that stage only
			// updates the message.
			Button okButton = getButton(IDialogConstants.OK_ID);
			if(okButton != null)
				okButton.setEnabled(complete);
		}
	}

	protected void buttonPressed(int buttonId) {
		if ( buttonId == IDialogConstants.OK_ID)	{
			try	{
				// Every page commits before the profile is registered, so cardProfile carries the
				// edited values when it is added.
				for(int i = 0; i < pages.length; i++ ) {
					pages[i].commitCardProfileChanges();
			    }
				
				if(isNew) {
					IStatus status = CardProfileManager.addCardProfile(cardProfile.getId(),cardProfile);
					// A registration error is shown to the user, and the call then continues to
					// super.buttonPressed below.
					if(status.getSeverity() == IStatus.ERROR)
						MessageDialog.openError(getShell(), "Error by adding card profile", status.getMessage());
				}								
			} catch (CoreException cex)	{
				cex.printStackTrace();
			}
		}
		// Runs for every button, including after a failed commit or a CoreException, so OK and
		// Cancel both reach the standard JFace handling.
		super.buttonPressed(buttonId);
	}
	
	protected void configureShell(Shell newShell) {	 
		super.configureShell(newShell);
		
		// The title uses the profile name only when setCardProfile was called before the shell was
		// configured.
		if(cardProfile != null)
			newShell.setText("Edit " + cardProfile.getName() + " Definition"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			newShell.setText("Edit Card Profile Definition"); //$NON-NLS-1$		
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);		
		composite.setLayout(new GridLayout(1,true));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The message area is built before the pages, so its labels exist before any page is
		// loaded and validated.
		Composite messageComposite = new Composite(composite, SWT.NONE);
		GridLayout messageLayout = new GridLayout();
		messageLayout.numColumns = 2;
		messageLayout.makeColumnsEqualWidth = false;
		messageComposite.setLayout(messageLayout);
		messageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		messageImageLabel = new Label(messageComposite, SWT.NONE);		
		GridData imageData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		messageImageLabel.setLayoutData(imageData);
				
        //add the message text
        messageText = new Label(messageComposite, SWT.WRAP);        		
		GridData textData = new GridData(GridData.FILL_HORIZONTAL);
		textData.widthHint = 300;
		// Reserves three lines of the label's font; for example, a 15-pixel line height gives a
		// 45-pixel hint.
		textData.heightHint = 3*getHeight(messageText);  // Set to 3 lines
		messageText.setLayoutData(textData);
		
		tabFolder   = new TabFolder(composite, SWT.TOP);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		basicEditor = new CardProfileBasicEditorPage(tabFolder,SWT.NONE,isNew);
		classpathEditor = new CardProfileClasspathEditorPage(tabFolder,SWT.NONE);
		exportpathEditor = new CardProfileExportpathEditorPage(tabFolder,SWT.NONE);
		
		// The order of this array sets both the tab order and the order in which pages commit on
		// OK.
		pages = new AbstractCardProfileEditorPage[]{basicEditor,classpathEditor,exportpathEditor};		
		
		for(int i = 0; i < pages.length; i++ ) {
			final AbstractCardProfileEditorPage page = pages[i];
			
			// Each page is linked to the dialog before it receives the profile, because loading a
			// profile revalidates the page.
			page.setDialog(this);
			
			TabItem item = new TabItem(tabFolder, SWT.NONE);			
			item.setControl(page);
			item.setText(page.getTitle());

			if(cardProfile != null) {				
				page.setCardProfile(cardProfile);
			}
		}
		
		return composite;
	}
	
   public void updateText(String newMessage, Image newImage){   
        messageImageLabel.setImage(newImage);
        messageText.setText(newMessage);        
        messageText.setToolTipText(newMessage);
    }
   
   private int getHeight(Control drawable) {
	    // The GC is disposed in finally, so the native resource is released even if reading the
	    // metrics fails.
	    final GC gc = new GC (drawable);
	    try {
	    	gc.setFont(drawable.getFont()); 
	    	final FontMetrics fm = gc.getFontMetrics();
		    return fm.getHeight();
	    } finally {
		      gc.dispose ();
	   }	    
	}

   /**
    * Both forwarders require createDialogArea to have run, since the editor fields are assigned
    * there.
    */
   public void addClasspath(ArrayList<String> classpath) {
		classpathEditor.addClasspath(classpath);		
	}

	public void addExportpath(ArrayList<String> exportpath) {
		exportpathEditor.addExportpath(exportpath);		
	}
}
