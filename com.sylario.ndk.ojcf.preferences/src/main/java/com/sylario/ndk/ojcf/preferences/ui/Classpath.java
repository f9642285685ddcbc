/*
 * Keeps an ordered list of path strings, which may repeat. Entries are added one at a time or in
 * bulk, removed by value, and read back as copies.
 */
package com.sylario.ndk.ojcf.preferences.ui;

import java.util.ArrayList;

public class Classpath
{
	private ArrayList<String> entries;

	public Classpath()
	{
		this.entries = new ArrayList<String>();
	}

	public void addEntry(String pathEntry)
	{
		this.entries.add(pathEntry);
	}

	public void addEntries(ArrayList<String> pathEntries)
	{
		this.entries.addAll(pathEntries);
	}

	public void addEntries(String[] pathEntries)
	{
		for(int i = 0; i < pathEntries.length; i++)
		{
			this.entries.add(pathEntries[i]);
		}
	}

	public ArrayList<String> getEntries()
	{
		// Returns a copy, so changes to the returned list leave this classpath's entries
		// unchanged.
		return new ArrayList<String>(this.entries);
	}

	public String[] getEntriesAsArray()
	{
		return entries.toArray(new String[entries.size()]);
	}

	public void removeEntry(String pathEntry)
	{
		this.entries.remove(pathEntry);
	}

	public String toString()
	{
		return this.entries.toString();
	}
}
