// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

/**
 * A CPU of the IDE's debug session; its toString() names it.
 */
public interface IIDECPU
{
	public boolean isTargetConnected();
}
