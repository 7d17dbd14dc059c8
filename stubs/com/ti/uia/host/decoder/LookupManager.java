// Stand-in for the UIA host library's (com.ti.uia.host) lookup manager, which TI does not publish.
package com.ti.uia.host.decoder;

import java.util.HashMap;

/**
 * Named tables of names by target handle.
 */
public class LookupManager
{
	public int defaultHandleSize = 4;
	protected String name;
	private HashMap<String, HashMap<Long, String>> tables = new HashMap<String, HashMap<Long, String>>();

	public LookupManager(String name)
	{
		this.name = name;
		reset();
	}

	/**
	 * Drops every table.
	 */
	public void reset()
	{
		tables.clear();
	}

	public void createTable(String table)
	{
		tables.put(table, new HashMap<Long, String>());
	}

	/**
	 * @return the name of the handle in the table, or null
	 */
	public String lookup(String table, long handle)
	{
		HashMap<Long, String> names = tables.get(table);
		return names == null ? null : names.get(handle);
	}

	public void put(String table, long handle, String name)
	{
		tables.computeIfAbsent(table, t -> new HashMap<Long, String>()).put(handle, name);
	}

	/**
	 * Keeps the low defaultHandleSize bytes of a handle.
	 */
	public long maskHandle(long handle)
	{
		if (defaultHandleSize >= 8) return handle;
		return handle & ((1L << (8 * defaultHandleSize)) - 1);
	}
}
