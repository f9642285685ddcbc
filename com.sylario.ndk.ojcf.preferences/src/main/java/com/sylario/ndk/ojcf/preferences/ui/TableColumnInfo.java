/*
 * Holds the settings for one table column: its heading name, its share of the table width as a
 * percentage, its SWT alignment and the comparator that sorts rows by that column. Setters can
 * change all four values after construction.
 */
package com.sylario.ndk.ojcf.preferences.ui;

import java.util.Comparator;

import org.eclipse.swt.SWT;

public class TableColumnInfo {

	private String name;
	/**
	 * A percentage of the table width; nothing here checks its range.
	 */
	private float defaultWidthPercent;
	private int alignment;
	private Comparator<Object> comparator;

	public TableColumnInfo(String name, float defaultWidthPercent, int alignment, Comparator<Object> comparator){
		this.name = name;
		this.defaultWidthPercent = defaultWidthPercent;
		this.alignment = alignment;
		this.comparator = comparator;
	}

	/**
	 * Constructor with default alignment, left
	 *
	 * @param name column name
	 * @param defaultWidthPercent percentage width in the table
	 * @param comparator to sort elements of the table
	 */
	public TableColumnInfo(String name, float defaultWidthPercent, Comparator<Object> comparator){
		// Passes SWT.LEFT, so a column built without an alignment is left-aligned.
		this(name, defaultWidthPercent, SWT.LEFT, comparator);
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public Comparator<Object> getComparator() {
		return comparator;
	}

	public void setComparator(Comparator<Object> comparator) {
		this.comparator = comparator;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getDefaultWidthPercent() {
		return defaultWidthPercent;
	}

	public void setDefaultWidthPercent(float weight) {
		this.defaultWidthPercent = weight;
	}

}
