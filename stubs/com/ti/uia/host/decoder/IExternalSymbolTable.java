// Stand-in for the UIA host library's (com.ti.uia.host) symbol table interface, which TI does not publish.
package com.ti.uia.host.decoder;

/**
 * Symbols of the target's program, looked up by address.
 */
public interface IExternalSymbolTable
{
	public String[] lookupDataString(long addr);
	public String[] lookupDataSymbol(long addr);
	public String[] lookupFuncName(long addr);
}
