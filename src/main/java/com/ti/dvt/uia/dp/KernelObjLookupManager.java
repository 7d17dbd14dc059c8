package com.ti.dvt.uia.dp;

import com.ti.uia.host.decoder.DefaultLookupManager;
import com.ti.uia.host.decoder.LookupManager;

/**
 * Lookup Tasks, Hwi and Swi names from address/handle.
 * Uses a DefaultLookupManager instance to resolve symbols.
 */
public class KernelObjLookupManager extends LookupManager
{
	public static String TABLE_KERNEL_TASK = "task";
	public static String TABLE_KERNEL_HWI = "hwi";
	public static String TABLE_KERNEL_SWI = "swi";

	DefaultLookupManager defaultLookupMgr;
	String cpuName;

	public KernelObjLookupManager(String name)
	{
		super(name);
	}

	@Override
	public void reset()
	{
		super.reset();
		// The three kernel tables are recreated after every base reset.
		addBuiltIn();
	}

	protected void addBuiltIn()
	{
		createTable(TABLE_KERNEL_TASK);
		createTable(TABLE_KERNEL_HWI);
		createTable(TABLE_KERNEL_SWI);
	}

	/**
	 * Lookup Task name from Task handle in the internal task table.
	 * @param handle
	 * @return the name, or null if not found
	 */
	public String lookupTaskName(long handle)
	{
		// Masked so that keys match those stored by lookupTaskNameEx.
		handle = maskHandle(handle);
		String name = lookup(TABLE_KERNEL_TASK, handle);
		if (name != null)
		{
			return name;
		}
		put(TABLE_KERNEL_TASK, handle, name);
		return name;
	}

	/**
	 * Lookup Task name from Task handle.
	 * Name are looked up (in order) from the internal user table, the symbol manager
	 * then <numeric> name is returned. Valid names are kept in internal LookupManager.
	 * @param handle
	 * @return
	 */
	public String lookupTaskNameEx(long handle)
	{
		return lookupTaskNameEx(handle, null);
	}

	/**
	 * Lookup Task name from Task handle.
	 * Name are looked up (in order) from the internal user table, the symbol manager, thread/routine function name
	 * then <numeric> name is returned. Valid names are kept in internal LookupManager.
	 * @param handle
	 * @return
	 */
	public String lookupTaskNameEx(long handle, long func)
	{
		// Boxed so that the private overload can tell "no function given" (null) from an address.
		return lookupTaskNameEx(handle, Long.valueOf(func));
	}

	/**
	 * Resolution order is cache, reference string, exact symbol (idle task only), thread function
	 * name with "()" appended, then hex. Any miss in the cache requires setDefaultLookupMgr to
	 * have been called.
	 */
	private String lookupTaskNameEx(long handle, Long func)
	{
		handle = maskHandle(handle);
		String name = lookupTaskName(handle);
		if (name != null)
		{
			// Found in internal cache table
			return name;
		}

		if (name == null)
		{
			// Try looking up reference string
			name = defaultLookupMgr.lookupRefString(handle);
		}

		if (name == null)
		{
			// Try exact symbol lookup (to find idle task)
			name = defaultLookupMgr.lookupSymbolName(handle);
			if (name != null)
			{
				// Any other symbol at the handle is discarded, so the function name or hex is used
				// instead.
				if (name.contains("TSK_idle") == false)
				{
					name = null;
				}
			}
		}

		if (name == null && func != null)
		{
			// Find thread function name
			long funcHandle = maskHandle(func);
			name = defaultLookupMgr.lookupFunctionName(funcHandle);
			if (name != null)
			{
				name += "()";
			}
		}

		if (name != null)
		{
			// Only resolved names are cached. The hex fallback is not, so later calls retry
			// resolution.
			put(TABLE_KERNEL_TASK, handle, name);
		}

		if (name == null)
		{
			// No prefix is added: handle 0x20001000 gives "20001000".
			name = Long.toHexString(handle);
		}

		return name;
	}

	public String lookupHwiName(long handle)
	{
		return lookupHwiName(handle, null);
	}

	public String lookupHwiName(long handle, long func)
	{
		return lookupHwiName(handle, Long.valueOf(func));
	}

	/**
	 * Lookup HWI name from HWI handle.
	 * Name are looked up (in order) from the internal user table, the symbol manager, misc. names
	 * then <numeric> name is returned. Valid names are kept in internal LookupManager.
	 * @param handle
	 * @return
	 */
	private String lookupHwiName(long handle, Long func)
	{
		// Unlike tasks, HWI lookup has no exact-symbol step.
		handle = maskHandle(handle);
		String name = lookup(TABLE_KERNEL_HWI, handle);
		if (name != null)
		{
			return name;
		}

		if (name == null)
		{
			name = defaultLookupMgr.lookupRefString(handle);
		}

		if (name == null && func != null)
		{
			// Find HWI routine function name
			long funcHandle = maskHandle(func);
			name = defaultLookupMgr.lookupFunctionName(funcHandle);
			if (name != null)
			{
				name += "()";
			}
		}

		if (name != null)
		{
			put(TABLE_KERNEL_HWI, handle, name);
		}

		if (name == null)
		{
			// No symbol, no files, fallback and compute a name
			name = Long.toHexString(handle);
		}

		return name;
	}

	public String lookupSwiName(long handle)
	{
		return lookupSwiName(handle, null);
	}

	public String lookupSwiName(long handle, long func)
	{
		return lookupSwiName(handle, Long.valueOf(func));
	}

	private String lookupSwiName(long handle, Long func)
	{
		handle = maskHandle(handle);
		String name = lookup(TABLE_KERNEL_SWI, handle);
		if (name != null)
		{
			return name;
		}

		if (name == null)
		{
			name = defaultLookupMgr.lookupRefString(handle);
		}
		if (name == null && func != null)
		{
			// Find SWI routine function name
			long funcHandle = maskHandle(func);
			name = defaultLookupMgr.lookupFunctionName(funcHandle);
			if (name != null)
			{
				name += "()";
			}
		}
		if (name != null)
		{
			put(TABLE_KERNEL_SWI, handle, name);
		}

		if (name == null)
		{
			name = Long.toHexString(handle);
		}

		return name;
	}

	public String getCpuName()
	{
		return cpuName;
	}

	public void setCpuName(String cpuName)
	{
		this.cpuName = cpuName;
		// Resetting drops every cached name.
		reset();
	}

	public DefaultLookupManager getDefaultLookupMgr()
	{
		return defaultLookupMgr;
	}

	public void setDefaultLookupMgr(DefaultLookupManager defaultLookupMgr)
	{
		this.defaultLookupMgr = defaultLookupMgr;
		// The argument must be non-null. Its handle size is copied here, so masking follows it.
		defaultHandleSize = defaultLookupMgr.defaultHandleSize;
	}
}
