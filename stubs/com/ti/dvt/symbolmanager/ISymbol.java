// Stand-in for the IDE's symbol manager (com.ti.dvt.symbolmanager), which reads the target's object files; it reads plain text symbol files (see SymbolFilePackage).
package com.ti.dvt.symbolmanager;

public interface ISymbol
{
	public long getAbsoluteValue();
	public String getSymbolName();
	public FunctionLineInfo[] getFunctionLineInfo();
	public FunctionLineInfo getFunctionLineInfoNearAddress(long addr);

	/**
	 * The source line of the code at an address.
	 */
	public static class FunctionLineInfo
	{
		private String fileName;
		private long lineNumber;

		public FunctionLineInfo(String fileName, long lineNumber)
		{
			this.fileName = fileName;
			this.lineNumber = lineNumber;
		}

		public long getLineNumber()
		{
			return lineNumber;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
}
