/*
 * Answers the UIA decoder's symbol queries (symbol values, names, string data and function line
 * info) by delegating to a symbol package from the global SymbolManager. The package is picked
 * lazily on first use according to the symbol source: IDE searches connected IDE CPUs, OFS opens
 * the object files, and Auto tries IDE then OFS. The found package is cached until setCpuName or
 * setObjFileName clears it. Most lookups return null, or -1 for numeric results, when no package
 * or symbol is found.
 */
package com.ti.dvt.uia.dp;

import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolFile;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.uia.host.decoder.IExternalSymbolTable;

import java.io.File;

public class SymbolTable implements IExternalSymbolTable
{
	public static enum SymbolSource
	{
		Auto, IDE, OFS
	};

	protected ISymbolPackage _symbolPackage = null;
	protected String _cpuName = null;
	protected String _objFileName = null;	
	protected SymbolSource _symbolSource = SymbolSource.Auto;
	
	public String getCpuName()
	{
		return _cpuName;
	}
	
	public void setCpuName(String cpuName)
	{
		_cpuName = cpuName;
		// Clearing the cached package makes the next lookup search again using the new CPU name.
		resetSymbol();
	}

	public String getObjFileName()
	{
		return _objFileName;
	}
	
	public void setObjFileName(String fileName)
	{
		_objFileName = fileName;
		// The object file name drives both searches, so the cached package must be dropped here
		// too.
		resetSymbol();
	}

	public void setSymbolSource(SymbolSource symbolSource)
	{
		// Only the source changes; an already cached package stays in use until a CPU or file name
		// change resets it.
		_symbolSource = symbolSource;
	}

	void resetSymbol()
	{
		_symbolPackage = null;
	}
	
	private String getFileShortName(String fullName)
	{
		// Drops the directory part, so "/a/b/app.out" and "/c/app.out" both compare as "app.out".
		File file = new File(fullName);
		return file.getName();
	}
	
	// Finds the package of a connected IDE CPU matching the CPU name and, if set, the object file name
	private ISymbolPackage getIDESymbolPackage()
	{
		ISymbolManager mgr = SymbolManager.get();
		if (mgr == null) return null;
		if (_cpuName != null)
		{
			ISymbolPackage[] symPackages = mgr.getSymbolPackages();
			for (ISymbolPackage symPackage: symPackages)
			{
				// CPUs without an IDE CPU or without a connected target are skipped.
				if (symPackage.getIDECPU() == null) continue;
				if (symPackage.getIDECPU().isTargetConnected() == false) continue;
				
				String ideCpuName = symPackage.getIDECPU().toString();
				if (ideCpuName == null) continue;
				// Suffix match, so a CPU name "core1" matches an IDE CPU whose text is
				// "board/core1".
				if (ideCpuName.endsWith(_cpuName) == false) continue;
								
				// With no object file set, the first connected CPU that matches wins.
				if (_objFileName == null)
					return symPackage;
				
				// Compare file names.
				String shortNameOut = getFileShortName(_objFileName);
				ISymbolFile[] symFiles = symPackage.getSymbolFiles();
				for (ISymbolFile symFile : symFiles)
				{
					String shortNameSym = getFileShortName(symFile.getSymbolFileName());
					// Names are compared case-insensitively, and the first package holding any
					// matching file is returned.
					if (shortNameOut.equalsIgnoreCase(shortNameSym) == true)
					{
						return symPackage;
					}
				}
			}				
		}
		
		return null;
	}

	private ISymbolPackage getOFSSymbolPackage()
	{
		ISymbolManager mgr = SymbolManager.get();
		if (mgr == null) return null;

		if (_objFileName != null)
		{
			// A comma-separated name such as "a.out,b.out" is passed on as two file names in one
			// request.
			String[] st = _objFileName.split(",");
			return mgr.getSymbolPackage(st, null);
		}
		else
		{
			return null;
		}
	}
	
	public ISymbolPackage getSymbolPackage()
	{
		// Only a non-null package short-circuits here, so a failed search is repeated on every
		// call.
		if (_symbolPackage != null) 
			return _symbolPackage;
		
		ISymbolManager mgr = SymbolManager.get();
		if (mgr == null) return null;

		// IDE and OFS return whatever their single search yields, even null, with no fallback.
		if (_symbolSource == SymbolSource.IDE)
		{
			_symbolPackage = getIDESymbolPackage();
			return _symbolPackage;
		}
		else if (_symbolSource == SymbolSource.OFS)
		{
			_symbolPackage = getOFSSymbolPackage();
			return _symbolPackage;
		}
		else 
		{
			_symbolPackage = getIDESymbolPackage();
			// Auto mode falls back to the object files only when no connected IDE CPU matched.
			if (_symbolPackage == null)
				_symbolPackage = getOFSSymbolPackage();
		}

		return _symbolPackage;
	}
	
	public int getISA()
	{
		return 0;
	}

	public long getSymbolValue(String name)
	{
		ISymbolPackage sp = getSymbolPackage();
		// -1 signals that no package or no symbol was found.
		if (sp == null) return -1;
		
		ISymbol sym = sp.getSymbolByName(name);
		if (sym != null)
		{
			return sym.getAbsoluteValue();
		}
		else
		{
			return -1;
		}
	}

	public String getDataString(long addr)
	{
		ISymbolPackage sp = getSymbolPackage();
		if (sp == null) return null;
		
		return sp.getSectionStringDataByAddress(addr);
	}

	public String getSymbolName(long addr)
	{
		ISymbolPackage sp = getSymbolPackage();
		if (sp == null) return null;		
		
		ISymbol sym = sp.getBestSymbolByAddress(addr, true);
		
		if (sym == null)
		{
			return null;
		}
		
		String result = sym.getSymbolName();
		// An empty symbol name is reported as null, the same as not found.
		if (result.length() == 0) return null;
		
		return result;
	}

	public String[] lookupDataSymbol(long addr)
	{
		String result = getSymbolName(addr);
		// The result is always a one-element array whose element may be null.
		return new String[] {result};
	}

	public String getFunctionName(long addr)
	{
		ISymbolPackage sp = getSymbolPackage();
		if (sp == null) return null;
				
		ISymbol sym = sp.getFunctionSymbolByAddress(addr, -1L, false);
		if (sym == null) return null;
		
		return sym.getSymbolName(); 
	}

	public String[] lookupFuncName(long addr)
	{
		String result = getFunctionName(addr);
		return new String[] {result};
	}

	public String[] lookupDataString(long addr)
	{
		String result = getDataString(addr);
		return new String[] {result};
	}

	public ISymbol.FunctionLineInfo[] getFuncLineInfo(String func)
	{
		ISymbolPackage sp = getSymbolPackage();
		if (sp == null) return null;
		
		ISymbol sym = sp.getFunctionSymbolByName(func);
		if (sym == null) return null;
		
		return sym.getFunctionLineInfo();
	}

	/**
	 * Get line info of a function. Falls back to a plain symbol lookup if no function symbol is found.
	 * 
	 * @param func
	 * @param address
	 * @return line info near the given address, or the first line info if address is null.
	 */
	public ISymbol.FunctionLineInfo getFuncLineInfo(String func, Long address)
	{
		ISymbolPackage sp = getSymbolPackage();
		if (sp == null) return null;
		
		ISymbol sym = sp.getFunctionSymbolByName(func);
		if (sym == null)
		{
			// Falls back to a general symbol of that name when no function symbol matches.
			sym = sp.getSymbolByName(func);
		}
		
		if (sym == null) return null;
		
		// Without an address the first line-info entry is used; with one, the entry nearest that
		// address.
		if (address == null)
		{		
			ISymbol.FunctionLineInfo [] infos = sym.getFunctionLineInfo();
			if (infos != null && infos.length > 0)
			{
				return infos[0];
			}
			else
				return null;
		}
		else
		{
			return sym.getFunctionLineInfoNearAddress(address);
		}
	}

	public long getFuncLineNumber(String func, Long address)
	{
		// Stays -1 when there is no package, no symbol or no line info.
		long lineNo = -1;
		ISymbol.FunctionLineInfo lineInfo = getFuncLineInfo(func, address);
		if (lineInfo != null)
		{
			lineNo = lineInfo.getLineNumber();
		}
		
		return lineNo;
	}

	public long getFuncFirstLineNumber(String func)
	{
		long lineNo = -1;
		ISymbol.FunctionLineInfo[] infos = getFuncLineInfo(func);
		
		if (infos != null && infos.length > 0)
			lineNo = infos[0].getLineNumber();
		
		return lineNo;
	}

	public long getFuncLastLineNumber(String func)
	{
		long lineNo = -1;
		ISymbol.FunctionLineInfo[] infos = getFuncLineInfo(func);

		// Takes the last entry's line number, where getFuncFirstLineNumber takes entry 0 of the
		// same array.
		if (infos != null && infos.length > 0)
			lineNo = infos[infos.length-1].getLineNumber();
			
		return lineNo;
	}

	public String getFuncFileName(String func)
	{
		String fileName = null;
		ISymbol.FunctionLineInfo[] infos = getFuncLineInfo(func);

		// The file name comes from the first line-info entry only.
		if (infos != null && infos.length > 0)
			fileName = infos[0].getFileName();
			
		return fileName;
	}
}
