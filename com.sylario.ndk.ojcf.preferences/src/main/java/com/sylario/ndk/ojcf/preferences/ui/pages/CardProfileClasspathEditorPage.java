/*
 * Shows a card profile's classpath as a one-column table of path strings. The user can add archive
 * files or class directories and remove the selected entry. setCardProfile copies the profile's
 * entries into a fresh Classpath, which becomes the viewer input. The content provider reads the
 * entries from that Classpath, and the label provider shows each one as a canonical path and flags
 * entries whose file is missing. Every change to the entries goes through refreshTableStatus,
 * which redraws the table and revalidates the page, and the edited list reaches the profile only
 * when commitCardProfileChanges is called.
 */
package com.sylario.ndk.ojcf.preferences.ui.pages;

import com.sylario.ndk.ojcf.core.CardProfile;
import com.sylario.ndk.ojcf.core.OJCFCore;
import com.sylario.ndk.ojcf.preferences.ui.Classpath;
import com.sylario.ndk.ojcf.preferences.ui.TableColumnInfo;
import com.sylario.ndk.ojcf.preferences.ui.TableViewerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class CardProfileClasspathEditorPage extends AbstractCardProfileEditorPage {
	/**
	 * Returned by the content provider whenever the input is not a Classpath, such as before a
	 * profile has been set, so the table shows no rows.
	 */
	private static final Object[] NO_ELEMENTS = new Object[0];
	private static final String PROP_PATH = "path";//$NON-NLS-1$
	/**
	 * Column property names handed to the viewer in createTableViewer; the single name matches the
	 * single Path column.
	 */
	private static final String[] PROPERTIES = {PROP_PATH};
	private static final int DEFAULT_TABLE_WIDTH = 400;
	private TableViewer viewer;
	
	/**
	 * Describes the one Path column that TableViewerConfiguration applies to the table.
	 */
	private static final TableColumnInfo[] COLUMN_INFO = {
		new TableColumnInfo("Path",95f,null) //$NON-NLS-1$
	};
	
    private static class CardProfileClasspathContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)  {
        }
        /**
         * A Classpath input yields its entries as an array, one row per entry; any other input,
         * including null, yields NO_ELEMENTS.
         */
        public Object[] getElements(Object inputElement) {
            Object[] elements = NO_ELEMENTS;
            if (inputElement instanceof Classpath) {
                Classpath classpath = (Classpath) inputElement;
                elements = classpath.getEntriesAsArray();
            }
            return elements;
        }
    }
	
    /**
     * Each row element is a path string, and both methods check the file system on every call, so
     * the labels reflect whether the entry exists at the time the row is drawn.
     */
    private class LibraryLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            Image image = null;
            
            final String library = (String) element;
        
        	// A missing entry gets the error image next to its text, while an existing one gets no
        	// image.
        	if(! OJCFCore.isFileExists(library))
        		image = JFaceResources.getImage("dialog_message_error_image"); //$NON-NLS-1$

            return image;
        }
        
        public String getColumnText(Object element, int columnIndex) {
            String text = ""; //$NON-NLS-1$
            String library = (String) element;
            if (library != null) {
            	// An existing entry is shown by its canonical path, so a relative entry such as
            	// lib/api.jar is shown resolved against the working directory; a missing entry is
            	// shown exactly as stored.
            	if(OJCFCore.isFileExists(library)) {
            		try {
						text = new File(library).getCanonicalPath();
					} catch (IOException e) {
						// If the canonical path cannot be resolved, the row shows the raw entry.
						text = library;
						e.printStackTrace();
					}
            	} else {
            		text = library;
            	}            		
            }
            return text;
        }
    }
    
	public CardProfileClasspathEditorPage(Composite parent, int style) {
       super(parent, style);
	}

	@Override
    protected void addPageControls(Composite parent) {
        // Two columns: the table on the left and a column of stacked buttons on the right.
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        parent.setLayout(new GridLayout(2, false));
        
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // The same constant gives the table a 400-pixel minimum width and a 400-pixel height hint.
        gridData.minimumWidth       = DEFAULT_TABLE_WIDTH;
        gridData.heightHint         = DEFAULT_TABLE_WIDTH;
        
        viewer = createTableViewer(parent);
        viewer.getTable().setLayoutData(gridData);
        
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(1,true));
        buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        final Button addButton = new Button(buttonComposite, SWT.PUSH);
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addButton.setText("Add..."); //$NON-NLS-1$
        addButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		handleAddButton();
            }
        });  
        
        final Button addDirButton = new Button(buttonComposite, SWT.PUSH);
        addDirButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addDirButton.setText("Add classes directory..."); //$NON-NLS-1$
        addDirButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		handleAddDirButton();
            }
        });
        
        
        final Button removeButton = new Button(buttonComposite, SWT.PUSH);
        // Remove starts disabled because nothing is selected yet; the selection listener below
        // enables it only while a row is selected.
        removeButton.setEnabled(false);
        removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeButton.setText("Remove"); //$NON-NLS-1$
        removeButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		handleRemoveButton();
        	}
        });
        
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					String selectedLibrary = getSelectedLibrary();
					removeButton.setEnabled(selectedLibrary != null);
				}
			});

    }
	
	/**
	 * Valid only after setCardProfile or addClasspath has set a Classpath as the viewer input.
	 */
	private Classpath getClasspath() {
        return (Classpath) viewer.getInput();
    }

	/**
	 * Returns the entries of the current input, or a new empty list when no Classpath has been
	 * set; the dialog reads this both to validate and to commit.
	 */
	public ArrayList<String> getClasspathAsStringArrayList() {
		final Object viewerInput = viewer.getInput();
		ArrayList<String> classpath = new ArrayList<String>();			        
        if (viewerInput instanceof Classpath)
        	classpath = ((Classpath) viewerInput).getEntries();
        
        return classpath;
	}
	
	private void handleAddButton() {
        // A null result leaves the classpath and the table untouched.
        String archiveFile = promptForArchiveFile(getShell(), "");
        if (archiveFile != null) {
            getClasspath().addEntry(archiveFile);
            refreshTableStatus();
        }
    }

	private void handleAddDirButton() {
		String archiveFile = promptForArchiveDir(getShell());
		if (archiveFile != null) {
			getClasspath().addEntry(archiveFile);
			refreshTableStatus();
		}
	}
	
	private void handleRemoveButton() {
		// Nothing changes unless the user confirms; the selection is read after the confirmation
		// closes, and because the table allows a single selection it is the one highlighted row.
		if (MessageDialog.openConfirm(getShell(), "Confirm Remove", "Remove the selected library?")) {	     
	        String selectedLibrary = getSelectedLibrary();
	        getClasspath().removeEntry(selectedLibrary);
	        refreshTableStatus();
		}
	}
	
	private String getSelectedLibrary() {
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        // Returns the first selected element, or null when the selection is empty; the table is
        // created with SWT.SINGLE, so at most one element is selected.
        return selection.size() > 0 ? (String) selection.getFirstElement() : null;
	}
	
	@Override
	public void commitCardProfileChanges() throws CoreException {
		// Copies the edited entries into the profile; the dialog calls this for every page when OK
		// is pressed.
		cardProfile.setClasspath(getClasspathAsStringArrayList());
	}
	
	@Override
	public String getDescription() {
		return "Specify the classpath that is available for the card profile"; //$NON-NLS-1$
	}

	@Override
	public String getTitle() {
		return "Classpath"; //$NON-NLS-1$
	}

	@Override
	public void setCardProfile(CardProfile device) {
		super.setCardProfile(device);
		
		// A fresh Classpath is filled from the profile, so adding and removing rows changes only
		// this Classpath until commitCardProfileChanges.
		Classpath classpath = new Classpath();
		
		final ArrayList<String> classpathAsArray = device.getClasspath();
		for(String path : classpathAsArray)
			classpath.addEntry(path);		
		
		viewer.setInput(classpath);
		refreshTableStatus();
	}
	
	private TableViewer createTableViewer(Composite composite) {
        // SWT.SINGLE allows only one selected row, which getSelectedLibrary and handleRemoveButton
        // rely on.
        final int styles = SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL;
        Table table = new Table(composite, styles);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        TableViewer viewer = new TableViewer(table);
        
        viewer.setContentProvider(new CardProfileClasspathContentProvider());
        viewer.setLabelProvider(new LibraryLabelProvider());
        	
        // Column settings live in a DialogSettings section created here each time a table is
        // built.
        final IDialogSettings  viewerSettings = new DialogSettings("classpathManagementViewerSettings"); //$NON-NLS-1$   
        final TableViewerConfiguration viewerConfiguration = new TableViewerConfiguration(viewerSettings,DEFAULT_TABLE_WIDTH, COLUMN_INFO, 0);
        viewerConfiguration.configure(viewer);
                
        viewer.setColumnProperties(PROPERTIES);
        return viewer;
    }
	
	private void refreshTableStatus() {       
        // Every edit to the entries ends here: the viewer re-reads the content and labels, and
        // then the page is revalidated.
        viewer.refresh();
        validatePage();
    }
	
	@Override
	protected void validatePage() {
		validatePages();
	}

	public void addClasspath(ArrayList<String> classpathToAdd) {
		// Rebuilds the input from the current entries followed by classpathToAdd, in order. For
		// example, [a.jar] plus [b.jar, c.jar] is fed to addEntry as a.jar, then b.jar, then
		// c.jar; the viewer input is then reset and the page revalidated.
		Classpath classpath = new Classpath();
		
		final ArrayList<String> classpathAsArray = getClasspathAsStringArrayList();
		
		classpathAsArray.addAll(classpathToAdd);
		
		for(String path : classpathAsArray)
			classpath.addEntry(path);		
		
		viewer.setInput(classpath);
		refreshTableStatus();		
	}
}
