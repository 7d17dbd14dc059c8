// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

public interface ISymbolFile
{
	public String getSymbolFileName();
}
