// Stand-in for the UIA host library's (com.ti.uia.host) default lookup manager, which TI does not publish.
package com.ti.uia.host.decoder;

/**
 * Looks names up in the target's symbols.
 */
public class DefaultLookupManager extends LookupManager
{
	private IExternalSymbolTable symbols;

	public DefaultLookupManager(String name, IExternalSymbolTable symbols)
	{
		super(name);
		this.symbols = symbols;
	}

	private static String first(String[] names)
	{
		return (names == null || names.length == 0) ? null : names[0];
	}

	public String lookupRefString(long addr)
	{
		return first(symbols.lookupDataString(addr));
	}

	public String lookupSymbolName(long addr)
	{
		return first(symbols.lookupDataSymbol(addr));
	}

	public String lookupFunctionName(long addr)
	{
		return first(symbols.lookupFuncName(addr));
	}
}
