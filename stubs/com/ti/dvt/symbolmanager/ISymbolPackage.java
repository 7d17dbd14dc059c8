// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

/**
 * The symbols of a set of object files.
 */
public interface ISymbolPackage
{
	public IIDECPU getIDECPU();
	public ISymbolFile[] getSymbolFiles();
	public ISymbol getSymbolByName(String name);
	public ISymbol getBestSymbolByAddress(long addr, boolean exact);
	public ISymbol getFunctionSymbolByAddress(long addr, long size, boolean exact);
	public ISymbol getFunctionSymbolByName(String name);
	public String getSectionStringDataByAddress(long addr);
}
