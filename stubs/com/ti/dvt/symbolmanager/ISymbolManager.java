// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

/**
 * Keeps the symbol packages loaded from the target's object files.
 */
public interface ISymbolManager
{
	public ISymbolPackage[] getSymbolPackages();
	public ISymbolPackage getSymbolPackage(String[] files, IIDECPU cpu);
}
