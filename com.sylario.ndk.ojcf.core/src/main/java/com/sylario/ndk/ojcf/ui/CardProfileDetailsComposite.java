/*
 * Builds a read-only panel inside a titled group that shows one card profile: a two-column label
 * and text grid for name, ID, description, Java Card path and converter path, followed by two
 * single-column tables for class path and export path entries. setCardProfile fills every field
 * from a CardProfile and replaces the rows of both tables. addClasspath and addExportpath append
 * rows without clearing. The tool and converter versions are not shown as text; they become
 * tooltips on both the path label and its field.
 */
package com.sylario.ndk.ojcf.ui;

import com.sylario.ndk.ojcf.core.CardProfile;

import java.util.ArrayList;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CardProfileDetailsComposite extends Composite {
	private Text					profileNameValue;
	private Text					profileIDValue;
	private Text					descriptionValue;
	private Text					jCDKPathValue;
	private Text					converterPathValue;
	private Table					classpathTable;
	private TableColumn				classpathColumn;
	private Table					exportpathTable;
	private TableColumn				exportpathColumn;
	private Label					jCDKPathLabel;
	private Label					converterPathLabel;

	/**
	 * Width hint in pixels used for every text field and both tables, so the panel keeps a common
	 * minimum width.
	 */
	private static final int	DEFAULT_WIDTH_HINT	= 200;

	public CardProfileDetailsComposite(Composite parent, int style) {
		this(parent, style, 1);
	}

	/**
	 * The GridData set below only takes effect when the parent lays out with a GridLayout;
	 * horizontalSpan is the number of the parent's columns this panel covers.
	 */
	public CardProfileDetailsComposite(Composite parent, int style, int horizontalSpan) {
		super(parent, style);

		GridLayout gridLayout = new GridLayout();
		// Zero horizontal spacing and margin width let the group sit flush with this composite's
		// left and right edges.
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = horizontalSpan;
		setLayoutData(gridData);
		Group fileGroup = new Group(this, SWT.NONE);
		fileGroup.setText("Card Profile Details :");
		GridLayout mainLayout = new GridLayout();
		fileGroup.setLayout(mainLayout);
		fileGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite composite1 = new Composite(fileGroup, SWT.NONE);
		GridLayout firstLayout = new GridLayout();
		// Two columns pair each label with the field created right after it, so labels and fields
		// must be created alternately in this order.
		firstLayout.numColumns = 2;
		composite1.setLayout(firstLayout);
		composite1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Name
		GridData textGD = new GridData(GridData.FILL_HORIZONTAL);
		// The name and ID fields get copies of one GridData; a layout data is never shared.
		textGD.widthHint = DEFAULT_WIDTH_HINT;
		Label profileNameLabel = new Label(composite1, SWT.NONE);
		profileNameLabel.setText("Name: ");
		profileNameValue = new Text(composite1, SWT.BORDER | SWT.READ_ONLY);
		profileNameValue.setLayoutData(textGD);

		// ID
		Label profileIDLabel = new Label(composite1, SWT.NONE);
		profileIDLabel.setText("ID:");
		profileIDValue = new Text(composite1, SWT.BORDER | SWT.READ_ONLY);
		profileIDValue.setLayoutData(GridDataFactory.copyData(textGD));

		// Description
		Label descriptionLabel = new Label(composite1, SWT.NONE);
		descriptionLabel.setText("Description:");
		descriptionValue = new Text(composite1, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
		GridData descriptionGD = new GridData(GridData.FILL_HORIZONTAL);
		// Five text lines high, measured in the description field's own font: a font height of 15
		// pixels gives a hint of 75.
		descriptionGD.heightHint = 5 * getHeigth(descriptionValue);
		descriptionGD.widthHint = DEFAULT_WIDTH_HINT;
		descriptionValue.setLayoutData(descriptionGD);

		// JCDKPath
		jCDKPathLabel = new Label(composite1, SWT.NONE);
		jCDKPathLabel.setText("Java Card path:");
		jCDKPathValue = new Text(composite1, SWT.BORDER | SWT.READ_ONLY);
		GridData jCDKPathGD = new GridData(GridData.FILL_HORIZONTAL);
		jCDKPathGD.widthHint = DEFAULT_WIDTH_HINT;
		jCDKPathValue.setLayoutData(jCDKPathGD);

		// Converter path
		converterPathLabel = new Label(composite1, SWT.NONE);
		converterPathLabel.setText("Converter path:");
		converterPathValue = new Text(composite1, SWT.BORDER | SWT.READ_ONLY);
		GridData converterGD = new GridData(GridData.FILL_HORIZONTAL);
		converterGD.widthHint = DEFAULT_WIDTH_HINT;
		converterPathValue.setLayoutData(converterGD);

		Composite composite2 = new Composite(fileGroup, SWT.NONE);
		composite2.setLayout(new GridLayout());
		composite2.setLayoutData(new GridData(GridData.FILL_BOTH));
		int stylesPreference = SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL;

		// Class Path Table
		classpathTable = new Table(composite2, stylesPreference);
		classpathTable.setBackground(getBackground());
		classpathTable.setLinesVisible(false);
		classpathTable.setHeaderVisible(true);
		GridData tableGD = new GridData(GridData.FILL_BOTH);
		tableGD.widthHint = DEFAULT_WIDTH_HINT;
		// Fixed 65-pixel height hint; the table scrolls vertically when there are more rows than
		// fit.
		tableGD.heightHint = 65;
		classpathTable.setLayoutData(tableGD);
		classpathColumn = new TableColumn(classpathTable, SWT.CENTER);
		classpathColumn.setText("Classpath:");
		// This starting width only holds until rows are added, because the add methods pack the
		// column to its content.
		classpathColumn.setWidth(100);
		classpathColumn.setMoveable(false);
		classpathColumn.setResizable(false);

		// Export Path Table
		exportpathTable = new Table(composite2, stylesPreference);
		exportpathTable.setBackground(getBackground());
		exportpathTable.setLinesVisible(false);
		exportpathTable.setHeaderVisible(true);
		
		// The export table gets a copy of the class path table's GridData, with the same 200 by 65
		// hint.
		exportpathTable.setLayoutData(GridDataFactory.copyData(tableGD));
		exportpathColumn = new TableColumn(exportpathTable, SWT.CENTER);
		exportpathColumn.setText("API export path:");
		exportpathColumn.setWidth(100);
		exportpathColumn.setMoveable(false);
		exportpathColumn.setResizable(false);
	}

	/**
	 * Returns the pixel height of one line in the control's font, read from the font metrics of a
	 * GC opened on that control.
	 */
	private int getHeigth(Control drawable) {
		int heigth;
		GC gc = new GC(drawable);
		try {
			gc.setFont(drawable.getFont());
			FontMetrics fm = gc.getFontMetrics();
			heigth = fm.getHeight();
		} finally {
			// The GC holds a native resource, so it is disposed in finally even if reading the
			// metrics throws.
			gc.dispose();
		}

		return heigth;
	}

	/*
	 * Setters
	 */
	private void setProfileName(String name) {
		profileNameValue.setText(name);
	}

	private void setProfileID(String id) {
		profileIDValue.setText(id);
	}

	private void setDescription(String description) {
		descriptionValue.setText(description);
	}

	private void setJCDKPath(String jcdkpath) {
		jCDKPathValue.setText(jcdkpath);
	}

	private void setJCDKVersion(int javaCardToolsVersion) {
		// Version 3, for example, gives the tooltip "Java Card™ version 3" on both the label and
		// the field, so hovering either one shows it.
		jCDKPathLabel.setToolTipText(new StringBuilder("Java Card\u2122 version ").append(javaCardToolsVersion).toString());
		jCDKPathValue.setToolTipText(new StringBuilder("Java Card\u2122 version ").append(javaCardToolsVersion).toString());
	}

	private void setConverterPath(String converter) {
		converterPathValue.setText(converter);		
	}

	private void setConverterVersion(int javaCardConverterVersion) {
		converterPathLabel.setToolTipText(new StringBuilder("Converter version ").append(javaCardConverterVersion).toString());
		converterPathValue.setToolTipText(new StringBuilder("Converter version ").append(javaCardConverterVersion).toString());
	}

	private void setClasspath(ArrayList<String> classpath) {
		// Clearing first makes this a replace; calling addClasspath alone would append and keep
		// any duplicates.
		classpathTable.removeAll();
		addClasspath(classpath);
	}

	/**
	 * Appends one row per string, keeping list order, then packs the column to fit the widest
	 * entry or header; an empty list adds nothing but still repacks.
	 */
	public void addClasspath(ArrayList<String> classpathToAdd) {
		for (String path : classpathToAdd) {
			TableItem item = new TableItem(classpathTable, SWT.NONE);
			item.setText(path);
		}
		classpathColumn.pack();
	}

	private void setExportpath(ArrayList<String> exportpath) {
		exportpathTable.removeAll();
		addExportpath(exportpath);
	}

	public void addExportpath(ArrayList<String> exportpathToAdd) {
		for (String path : exportpathToAdd) {
			TableItem item = new TableItem(exportpathTable, SWT.NONE);
			item.setText(path);
		}
		exportpathColumn.pack();
	}

	/**
	 * The profile must not be null, and neither may its class path or export path lists.
	 * Text.setText rejects null, so every string getter must return a value. The two tables are
	 * cleared before they are refilled, so calling this again shows only the new profile's
	 * entries.
	 */
	public void setCardProfile(CardProfile cpTemp) {
		setProfileName(cpTemp.getName());
		setProfileID(cpTemp.getId());
		setDescription(cpTemp.getDescription());
		setJCDKPath(cpTemp.getJCDKPath());
		setJCDKVersion(cpTemp.getJavaCardToolsVersion());
		setConverterPath(cpTemp.getConverter());
		setConverterVersion(cpTemp.getJavaCardConverterVersion());
		setClasspath(cpTemp.getClasspath());
		setExportpath(cpTemp.getExportpath());
	}
}
