// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The one symbol manager: keeps each package it loaded.
 */
public class SymbolManager implements ISymbolManager
{
	private static final SymbolManager instance = new SymbolManager();
	private ArrayList<SymbolFilePackage> packages = new ArrayList<SymbolFilePackage>();

	public static ISymbolManager get()
	{
		return instance;
	}

	public synchronized ISymbolPackage[] getSymbolPackages()
	{
		return packages.toArray(new ISymbolPackage[0]);
	}

	/**
	 * @return the package loaded for the same files and CPU, else a newly loaded one, or null when a file can't be read
	 */
	public synchronized ISymbolPackage getSymbolPackage(String[] files, IIDECPU cpu)
	{
		for (SymbolFilePackage p : packages)
		{
			if (p.getIDECPU() == cpu && Arrays.equals(p.getFileNames(), files))
				return p;
		}
		SymbolFilePackage p = SymbolFilePackage.load(files, cpu);
		if (p != null)
			packages.add(p);
		return p;
	}
}
