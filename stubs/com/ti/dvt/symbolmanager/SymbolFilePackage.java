// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

import com.ti.dvt.symbolmanager.ISymbol.FunctionLineInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * The symbols of plain text symbol files, one entry a line:
 *   func <hex address> <name>
 *   sym <hex address> <name>
 *   str <hex address> <text to the end of the line>    (the string stored at that address)
 *   line <hex address> <file> <line number>            (the source line of the code at that address)
 */
public class SymbolFilePackage implements ISymbolPackage
{
	private String[] fileNames;
	private IIDECPU cpu;
	private TreeMap<Long, Symbol> symbolsByAddr = new TreeMap<Long, Symbol>();
	private TreeMap<Long, Symbol> funcsByAddr = new TreeMap<Long, Symbol>();
	private HashMap<String, Symbol> symbolsByName = new HashMap<String, Symbol>();
	private HashMap<String, Symbol> funcsByName = new HashMap<String, Symbol>();
	private HashMap<Long, String> strings = new HashMap<Long, String>();
	private TreeMap<Long, FunctionLineInfo> lines = new TreeMap<Long, FunctionLineInfo>();

	private SymbolFilePackage(String[] fileNames, IIDECPU cpu)
	{
		this.fileNames = fileNames;
		this.cpu = cpu;
	}

	/**
	 * @return the package of the files, or null when a file can't be read
	 */
	static SymbolFilePackage load(String[] files, IIDECPU cpu)
	{
		SymbolFilePackage p = new SymbolFilePackage(files, cpu);
		try
		{
			for (String file : files)
			{
				for (String line : Files.readAllLines(Paths.get(file.trim())))
					p.parse(line);
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return p;
	}

	private void parse(String line)
	{
		String[] t = line.trim().split("\\s+", 3);
		if (t.length < 3) return;
		long addr = Long.parseLong(t[1].replaceFirst("^0[xX]", ""), 16);
		if (t[0].equals("str"))
		{
			strings.put(addr, t[2]);
		}
		else if (t[0].equals("line"))
		{
			String[] fl = t[2].split("\\s+");
			lines.put(addr, new FunctionLineInfo(fl[0], Long.parseLong(fl[1])));
		}
		else if (t[0].equals("func") || t[0].equals("sym"))
		{
			Symbol sym = new Symbol(t[2], addr);
			symbolsByAddr.put(addr, sym);
			symbolsByName.put(t[2], sym);
			if (t[0].equals("func"))
			{
				funcsByAddr.put(addr, sym);
				funcsByName.put(t[2], sym);
			}
		}
	}

	String[] getFileNames()
	{
		return fileNames;
	}

	public IIDECPU getIDECPU()
	{
		return cpu;
	}

	public ISymbolFile[] getSymbolFiles()
	{
		ISymbolFile[] files = new ISymbolFile[fileNames.length];
		for (int i = 0; i < files.length; i++)
		{
			String name = fileNames[i];
			files[i] = () -> name;
		}
		return files;
	}

	public ISymbol getSymbolByName(String name)
	{
		return symbolsByName.get(name);
	}

	public ISymbol getBestSymbolByAddress(long addr, boolean exact)
	{
		Map.Entry<Long, Symbol> e = symbolsByAddr.floorEntry(addr);
		return e == null ? null : e.getValue();
	}

	public ISymbol getFunctionSymbolByAddress(long addr, long size, boolean exact)
	{
		Map.Entry<Long, Symbol> e = funcsByAddr.floorEntry(addr);
		return e == null ? null : e.getValue();
	}

	public ISymbol getFunctionSymbolByName(String name)
	{
		return funcsByName.get(name);
	}

	public String getSectionStringDataByAddress(long addr)
	{
		return strings.get(addr);
	}

	/**
	 * A func or sym entry; a function's line infos are the line entries from its address up to the next func.
	 */
	class Symbol implements ISymbol
	{
		private String name;
		private long addr;

		Symbol(String name, long addr)
		{
			this.name = name;
			this.addr = addr;
		}

		public long getAbsoluteValue()
		{
			return addr;
		}

		public String getSymbolName()
		{
			return name;
		}

		private NavigableMap<Long, FunctionLineInfo> lineRange()
		{
			Long next = funcsByAddr.higherKey(addr);
			return next == null ? lines.tailMap(addr, true) : lines.subMap(addr, true, next, false);
		}

		public FunctionLineInfo[] getFunctionLineInfo()
		{
			return lineRange().values().toArray(new FunctionLineInfo[0]);
		}

		public FunctionLineInfo getFunctionLineInfoNearAddress(long addr)
		{
			Map.Entry<Long, FunctionLineInfo> e = lineRange().floorEntry(addr);
			return e == null ? null : e.getValue();
		}
	}
}
