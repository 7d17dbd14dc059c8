package com.ti.dvt.uia.datamanagement;

import com.ti.uia.host.core.OutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Data buffer, provides Input/Output stream interface.
 * This provides a way to transfer data between UIA and UIA Analyzers.
 */
public class UIABuffer
{	
	/**
	 * Stream creates both ports, WriteOnly only the write port, and ReadOnly only the read port,
	 * with its content loaded from rootFile.
	 */
	public enum Mode { Stream, WriteOnly, ReadOnly };

	protected UIABuffer.ReadPort readPort = null;
	protected UIABuffer.WritePort writePort = null;
	protected DeepFIFO buffer = null;
	String name;
	String tempRoot = null;
	/**
	 * The two cache sizes (1 MiB in, 32 KiB out) are read only when init builds the DeepFIFO, so
	 * they must be set before init.
	 */
	protected int inputCacheBlockSize = 1024*1024;
	protected int outputCacheBlockSize = 32*1024;
	/**
	 * This is 256 MiB. Unlike the cache sizes, setTempFileSize also forwards a new value to a live
	 * buffer.
	 */
	public static int defaultTempFileSize = 256*1024*1024;
	protected int tempFileSize = defaultTempFileSize;
	protected Mode mode = Mode.Stream;
	protected String rootFile = null;	// for ReadOnly mode
	protected String sourceLogger;
	
	public Properties customProperties = new Properties();	// Misc. properties

	/**
	 * rootFile is set before init because init loads from it. If the file is missing, the buffer
	 * stays null and neither port is created.
	 */
	public static UIABuffer createReadOnlyBuffer(String name, String rootFile)
	{
		UIABuffer newBuffer = new UIABuffer();
		newBuffer.rootFile = rootFile;
		newBuffer.init(name, UIABuffer.Mode.ReadOnly);
		return newBuffer;
	}

	/**
	 * The temp root is set before init because the DeepFIFO is built there with it.
	 */
	public static UIABuffer createWriteOnlyBuffer(String name, String rootDir)
	{
		UIABuffer newBuffer = new UIABuffer();
		newBuffer.setTempRoot(rootDir);
		newBuffer.init(name, UIABuffer.Mode.WriteOnly);
		return newBuffer;
	}

	public static UIABuffer createFIFO(String name, String rootDir)
	{
		UIABuffer newBuffer = new UIABuffer();
		newBuffer.setTempRoot(rootDir);
		newBuffer.init(name, UIABuffer.Mode.Stream);
		return newBuffer;
	}
	
	/**
	 * Close the buffer and stop the write port.
	 * @param discard discard remaining data and temporary files
	 * @throws IOException
	 *
	 */
	public void close(boolean discard) throws IOException
	{
		if (mode == Mode.ReadOnly) discard = false;	// Discard ReadOnly buffer content has no effect
		if (buffer != null) buffer.close(discard);
		if (writePort != null)
		{
			// Once stopped, the write port drops writes silently, so writes after close do not
			// touch the nulled buffer.
			writePort.stop();
		}
		
		buffer = null;
	}
	
	public ReadPort getReadPort()
	{
		return readPort;
	}
	
	public WritePort getWritePort()
	{
		return writePort;
	}
	
	/**
	 * Initialize the buffer: create (or, in ReadOnly mode, load) the FIFO and the read/write ports.
	 */
	public void init(String name, Mode mode)
	{
		this.name = name;
		this.mode = mode;
								
		// A missing root file returns early, leaving readPort and writePort null and
		// getAvailable/getReceived at 0.
		if (mode == Mode.ReadOnly)
		{
			try
			{
				loadBufferFrom(rootFile);
			}
			catch (FileNotFoundException e)
			{
				buffer = null;
				return;
			}
		}
		else
		{		
			buffer = new DeepFIFO(name, inputCacheBlockSize, outputCacheBlockSize, tempFileSize, tempRoot);
		}

		// ioMode must be set before buffer.init() below.
		if (mode == Mode.Stream)
			buffer.ioMode = DeepFIFO.IOMode.Stream;
		else if (mode == Mode.ReadOnly)
			buffer.ioMode = DeepFIFO.IOMode.ReadOnly;
		else if(mode == Mode.WriteOnly)
			buffer.ioMode = DeepFIFO.IOMode.WriteOnly;

		buffer.init();
		
		if (mode != Mode.ReadOnly)
			writePort = new WritePort();

		if (mode != Mode.WriteOnly)
			readPort = new ReadPort();
	}
		
	/**
	 * Save Buffer state (completely) to a directory so that it can be re-loaded later.
	 * 
	 * @param dir	dir to save.
	 * @throws FileNotFoundException
	 */
	public void saveBufferTo(String dir) throws FileNotFoundException
	{
		DeepFIFO.saveTo(buffer, dir);
	}

	/**
	 * Load Buffer state from a saved root file.
	 * 
	 * @param rootFile root file of the saved state.
	 * @throws FileNotFoundException
	 */
	public void loadBufferFrom(String rootFile) throws FileNotFoundException
	{
		buffer = DeepFIFO.loadFrom(rootFile);
	}

	/**
	 * Buffer write port.	
	 */
	public class WritePort extends OutputStream
	{
		boolean active = true;
		
		/**
		 * Closing the stream leaves the shared buffer open. Use UIABuffer.close to release it.
		 */
		public void close()
		{
			// Do nothing!
		}

		public void flush()
		{
			// Tolerates a buffer already released by UIABuffer.close.
			if (buffer != null) buffer.flushWriteCache();
		}

		public void write(int b) throws IOException
		{
			if (!active) return;
			buffer.write(b);
		}

		public void write(byte[] b) throws IOException
		{
			if (!active) return;
			buffer.write(b);
		}

		public void write(byte[] b, int offset, int length) throws IOException
		{
			if (!active) return;
			buffer.write(b, offset, length);
		}
		
		public void start()
		{
			active = true;
		}
		
		public void stop()
		{
			active = false;
		}
	}

	/**
	 * Buffer Read Port.	
	 */
	public class ReadPort extends InputStream
	{
		@Override
		public long bytesAvailable() throws IOException
		{
			return buffer.available();
		}

		@Override
		public void close() throws IOException
		{
			// Do nothing
		}

		@Override
		public int read(byte[] b, int offset, int length) throws IOException
		{
			return buffer.read(b, offset, length);
		}

		@Override
		public int read() throws IOException
		{
			return buffer.read();
		}

		@Override
		public void reset() throws IOException
		{
			// Do nothing
		}		
		
		public void resetReadPosition(long pos)
		{
			buffer.resetReadPosition(pos);
		}		
	}
	
	public String getTempRoot()
	{
		return tempRoot;
	}

	public void setTempRoot(String tempRoot)
	{
		this.tempRoot = tempRoot;
	}

	public int getInputCacheBlockSize()
	{
		return inputCacheBlockSize;
	}

	/**
	 * No effect on a buffer that is already initialized.
	 */
	public void setInputCacheBlockSize(int inputCacheBlockSize)
	{
		this.inputCacheBlockSize = inputCacheBlockSize;
	}
	
	public int getOutputCacheBlockSize()
	{
		return outputCacheBlockSize;
	}

	public void setOutputCacheBlockSize(int outputCacheBlockSize)
	{
		this.outputCacheBlockSize = outputCacheBlockSize;
	}

	public int getTempFileSize()
	{
		return tempFileSize;
	}

	public void setTempFileSize(int tempFileSize)
	{
		this.tempFileSize = tempFileSize;
		if (buffer != null) buffer.setFileBuffSize(tempFileSize);
	}
	
	/**
	 * Get size limit of circular buffer (designed for Stream mode)
	 * @return
	 */
	public long getCircularSize()
	{
		// With no file buffer there is no limit, reported as Long.MAX_VALUE.
		if (buffer != null && buffer.getFileBuff() != null)
			return buffer.getFileBuff().getCircularSize();
		else
			return Long.MAX_VALUE;
	}
	
	/**
	 * Set size limit of circular buffer (designed for Stream mode only)
	 */
	public void setCircularSize(long value)
	{
		// Silently ignored when there is no file buffer.
		if (buffer != null && buffer.getFileBuff() != null)
			buffer.getFileBuff().setCircularSize(value);
	}	

	/**
	 * Returns the mode (Stream, ReadOnly or WriteOnly).  Default mode is stream.
	 * @return
	 */
	public Mode getMode()
	{
		return mode;
	}

	/**
	 * Sets the mode (Stream, ReadOnly or WriteOnly).  Default mode is stream.
	 * @param mode
	 */
	public void setMode(Mode mode)
	{
		// Only stores the value. The FIFO and ports keep the mode given to init, and init
		// overwrites this field.
		this.mode = mode;
	}

	public String getSourceLogger()
	{
		return sourceLogger;
	}

	public void setSourceLogger(String sourceLogger)
	{
		this.sourceLogger = sourceLogger;
	}
	
	public static String createDir(String root, String[] subdirs)
	{
		List<String> subdirList = Arrays.asList(subdirs);
		return createDir(root, subdirList);
	}

	/**
	 * Creates root, then each subdir one level at a time with mkdir, so root's parent must already
	 * exist. Returns null at the first failure, keeping directories already made. An empty list
	 * returns root. For example, root "/tmp/a" with subdirs ["b","c"] gives "/tmp/a/b/c" on Unix.
	 */
	public static String createDir(String root, List<String> subdirs)
	{
		String path = root;
		File file = new File(path);
		if (file.exists() == false)
		{
			if (!file.mkdir())
				return null;
		}

		for (String subdir : subdirs)
		{
			path += File.separator + subdir;
			file = new File(path);
			
			if (file.exists() == false)
			{
				if (!file.mkdir())
					return null;
			}			
		}
		
		return path;
	}

	public long getAvailable()
	{
		long available = 0;
		
		if (buffer != null)
		{
			available = buffer.available();
		}
		
		return available;
	}

	public long getReceived()
	{
		long received = 0;
		
		if (buffer != null)
		{
			received = buffer.getReceived();
		}
		
		return received;
	}
}
