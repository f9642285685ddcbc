package com.sylario.ndk.ojcf.preferences.ui;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sets up the columns of a table viewer from their TableColumnInfo.
 */
public class TableViewerConfiguration {

	private int tableWidth;
	private TableColumnInfo[] columnInfo;

	/**
	 * @param dialogSettings settings section of the viewer
	 * @param tableWidth width shared out between the columns by their percentage
	 * @param columnInfo the columns, in order
	 * @param defaultSortColumn the initial sort column; no column of the callers has a
	 *            comparator to sort with
	 */
	public TableViewerConfiguration(IDialogSettings dialogSettings, int tableWidth, TableColumnInfo[] columnInfo,
			int defaultSortColumn) {
		this.tableWidth = tableWidth;
		this.columnInfo = columnInfo;
	}

	public void configure(TableViewer viewer) {
		Table table = viewer.getTable();
		for (TableColumnInfo info : columnInfo) {
			TableColumn column = new TableColumn(table, info.getAlignment());
			column.setText(info.getName());
			column.setWidth((int) (tableWidth * info.getDefaultWidthPercent() / 100));
		}
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}
}
