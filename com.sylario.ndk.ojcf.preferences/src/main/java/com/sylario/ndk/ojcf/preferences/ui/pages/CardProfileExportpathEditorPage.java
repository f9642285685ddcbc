/*
 * Edits a card profile's export path as a one-column table of path strings, with buttons to add a
 * directory and to remove the selected entry, and writes the list back to the profile on commit.
 * setCardProfile copies the profile's paths into a new Classpath and makes it the viewer input.
 * That Classpath is the shared state: the add, remove and commit paths all reach it through
 * viewer.getInput(). Each edit changes it and then calls refreshTableStatus, which redraws the
 * table and revalidates the pages. The viewer field is assigned in addPageControls, so that must
 * run before setCardProfile, addExportpath or any handler uses it.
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
import org.eclipse.jface.dialogs.Dialog;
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

public class CardProfileExportpathEditorPage extends AbstractCardProfileEditorPage {
    
    /**
     * Returned by the content provider for any input that is not a Classpath, null included, so
     * the table shows no rows instead of failing.
     */
    private static final Object[] NO_ELEMENTS = new Object[] {};
    
    // Information for columns viewer
    private static final String PROP_PATH = "path";
    
    // Property types
    private static final String[] PROPERTIES = new String[] { PROP_PATH };
    
    // Default width of table
    private static final int DEFAULT_TABLE_WIDTH = 400;
    
    // Information for columns rendering and initialization
    // Use to compute the default widths in dialog units
    private static final TableColumnInfo[] COLUMN_INFO = new TableColumnInfo[] { new TableColumnInfo("Path", 95f, null) };
    
    /**
     * Turns a Classpath input into its entries array, so each table row is one path string.
     */
    private static class CardProfileExportContentProvider implements IStructuredContentProvider {
        public Object[] getElements(Object inputElement) {
            Object[] elements = NO_ELEMENTS;
            if (inputElement instanceof Classpath) {
                Classpath exportpath = (Classpath)inputElement;
                elements = exportpath.getEntriesAsArray();
            }
            return elements;
        }

        public void dispose() {
            // nothing special to dispose
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // if we listen to anything, don't forget to unref the listener in dispose()
        }
    }
    
    /**
     * Renders path strings; columnIndex is ignored because the table has only the Path column.
     */
    private class LibraryLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            Image image = null;
            String library = (String)element;
            // A path that OJCFCore does not report as existing gets the dialog error icon, so
            // broken entries stand out; existing paths get no image.
            if( OJCFCore.isFileExists(library) == false )
            {
                image = JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
            }
            return image;
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            String library = (String)element;
            String text = "";
            if( library != null )
            {
                // An existing path is shown in canonical form, so an entry like "lib/../exp"
                // appears fully resolved, while a missing path is shown exactly as stored so the
                // user can see what to correct.
                if( OJCFCore.isFileExists(library) )
                {
                    try {
                        text = new File(library).getCanonicalPath();
                    } catch (IOException ioex){
                        // If canonicalisation fails the row shows empty text rather than the raw
                        // path.
                        text = "";
                        ioex.printStackTrace();
                    }
                }
                else
                {
                    text = library;
                }
            }
            return text;
        }
    }
    
    /**
     * Table whose input Classpath holds the entries being edited.
     */
    private TableViewer viewer;
    
    public CardProfileExportpathEditorPage(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void addPageControls(Composite parent) {
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Two columns: the table on the left and a vertical button column on the right.
        parent.setLayout(new GridLayout(2, false));
        
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // Both the minimum width and the height hint reuse DEFAULT_TABLE_WIDTH, so the table asks
        // for at least 400 pixels in each direction.
        gridData.minimumWidth = DEFAULT_TABLE_WIDTH;
        gridData.heightHint = DEFAULT_TABLE_WIDTH;
        viewer = createTableViewer(parent);
        viewer.getTable().setLayoutData(gridData);
        
        Composite buttonComposite = new Composite(parent, SWT.NONE);
        buttonComposite.setLayout(new GridLayout(1, true));
        buttonComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        
        // Add global exportpath directory buttons
        Button addDirButton = new Button(buttonComposite, SWT.PUSH);
        addDirButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addDirButton.setText("Add exportpath directory...");
        addDirButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleAddDirButton();
            }
        });
        
        // Add buttons
        final Button removeButton = new Button(buttonComposite, SWT.PUSH);
        // Remove starts disabled and is enabled only by the selection listener below, once an
        // entry is selected.
        removeButton.setEnabled(false);
        removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeButton.setText("Remove");
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleRemoveButton();
            }
        });
        
        // Synchronize button state with viewer
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Runs on every selection change, including a cleared selection, which disables
                // Remove again.
                String selectedLibrary = getSelectedLibrary();
                removeButton.setEnabled(selectedLibrary != null);
            }
        });
    }

    /**
     * Returns the exportpath being edited by this page.
     * @return the <code>Classpath</code> object being edited
     */
    private Classpath getExportpath() {
        // The cast assumes the input was set by setCardProfile or addExportpath.
        return (Classpath)viewer.getInput();
    }
    
    /**
     * Returns the exportpath being edited by this page as an ArrayList of String 
     * @return an <code>ArrayList</code> of String
     */
    public ArrayList<String> getExportpathAsStringArrayList() {
        Object viewerInput = viewer.getInput();
        // Without a Classpath input the result is a new empty list; otherwise it is the list
        // returned by getEntries.
        ArrayList<String> classpath = new ArrayList<String>();
        if (viewerInput instanceof Classpath) {
            classpath = ((Classpath)viewerInput).getEntries();
        }
        return classpath;
    }
    
    private void handleAddDirButton() {
        String archiveFile = promptForArchiveDir(getShell());
        // A null result from the prompt leaves the export path unchanged.
        if (archiveFile != null) {
            getExportpath().addEntry(archiveFile);
            refreshTableStatus();
        }
    }

    private void handleRemoveButton() {
        // The entry is removed only after the user confirms.
        if (MessageDialog.openConfirm(getShell(), "Confirm Remove", "Remove the selected library?")) {
            String selectedLibrary = getSelectedLibrary();
            getExportpath().removeEntry(selectedLibrary);
            refreshTableStatus();
        }
    }

    private String getSelectedLibrary() {
        IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
        // The table uses SWT.SINGLE, so the first element is the only selected one; an empty
        // selection yields null.
        return selection.size() > 0 ? (String)selection.getFirstElement() : null;
    }

    @Override
    public void commitCardProfileChanges() throws CoreException {
        // Only here do the page's edits reach the card profile.
        cardProfile.setExportpath(getExportpathAsStringArrayList());
    }


    @Override
    public String getDescription() {
        return "Specify the exportpath that is available for the card profile";
    }

    @Override
    public String getTitle() {
        return "Exportpath";
    }
    
    @Override
    public void setCardProfile(CardProfile device) {
        super.setCardProfile(device);
        // A fresh Classpath is filled from the profile's list, so add and remove change this page
        // copy and reach the profile only through commitCardProfileChanges.
        Classpath exportpath = new Classpath();
        ArrayList<String> exportpathAsArray = device.getExportpath();
        for (String path : exportpathAsArray) {
            exportpath.addEntry(path);
        }
        viewer.setInput(exportpath);
        // Refreshing here also revalidates, so a newly loaded profile is checked at once.
        refreshTableStatus();
    }

    private TableViewer createTableViewer(Composite composite) {
    	// SINGLE selection is what lets getSelectedLibrary read just the first selected element.
    	int styles = SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER;
        Table table = new Table(composite, styles);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        TableViewer viewer = new TableViewer(table);
        
        // Set content and label providers
        viewer.setContentProvider(new CardProfileExportContentProvider());
        viewer.setLabelProvider(new LibraryLabelProvider());
        
        // The settings section and COLUMN_INFO's weight of 95 are handed to
        // TableViewerConfiguration, which sizes the Path column against the 400 default width.
        IDialogSettings viewerSettings = new DialogSettings("exportpathManagementViewerSettings");
        TableViewerConfiguration viewerConfiguration = new TableViewerConfiguration(viewerSettings, DEFAULT_TABLE_WIDTH,
                COLUMN_INFO, 0);
        
        viewerConfiguration.configure(viewer);

        // Set model property names
        viewer.setColumnProperties(PROPERTIES);
        
        return viewer;
    }
    
    private void refreshTableStatus() {
        // The table is refreshed before validation so both reflect the same entries.
        viewer.refresh();
        validatePage();
    }
    
    @Override
    protected void validatePage() {
        // Delegates to validatePages, so one page's change revalidates the whole editor.
        validatePages();
    }

	/**
	 * Merges the current entries with the new ones into a new Classpath and replaces the viewer
	 * input. For example, current [a, b] plus [b, c] passes a, b, b, c to addEntry in that order;
	 * whether the duplicate b is kept depends on Classpath.
	 */
	public void addExportpath(ArrayList<String> exportpathToAdd) {
		Classpath classpath = new Classpath();
		ArrayList<String> classpathAsArray = getExportpathAsStringArrayList();
		classpathAsArray.addAll(exportpathToAdd);
		for (String path : classpathAsArray) {
			classpath.addEntry(path);
		}
		viewer.setInput(classpath);
        refreshTableStatus();
	}

}
