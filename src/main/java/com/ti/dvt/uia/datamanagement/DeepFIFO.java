/*
 * Buffers a byte stream of any length on disk and hands it back first in, first out. Writes enter
 * WriteMemoryCache, two equal heap buffers used in turn, and each full buffer is appended to
 * FileBuffer, which spreads the bytes over a chain of temporary sub files, each tagged with the
 * stream index it starts at. Reads see only bytes already in the files: checkReadable flushes the
 * active buffer when the files alone fall short, and FileBuffer serves reads from a memory mapped
 * window of the sub file holding the read index. init must run before writing, and saveTo and
 * loadFrom persist the sub file list as metadata.
 */
package com.ti.dvt.uia.datamanagement;

import com.ti.dvt.uia.utils.MultipleBinaryDataFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeepFIFO {

    /**
     * File backed first-in-first-out buffer. Written data passes through a ping-pong memory cache
     * into temporary sub files; reads are served through a memory mapped block of the sub file
     * holding the read position.
     */
    // **********************************************************************************************
    // Member variables
    // **********************************************************************************************
    protected long maxBufferSize = Long.MAX_VALUE;					// Maximum buffer to buffer

    
    // read/write, write only or read only mode
    IOMode  ioMode = IOMode.Stream;									 
    private WriteMemoryCache wrCache = null;
    private FileBuffer 	fileBuff = null;
    /**
     * Read index into the whole stream, copied from FileBuffer.rdPos after each read, so it also
     * follows the forward jumps made when old sub files are dropped.
     */
    private long rdPos = 0;
    /**
     * Total bytes accepted by write, whether still cached or already in files; received - rdPos is
     * what is left to read.
     */
    private long received = 0;
    private String name = "DvtBuffer";
    private int wrCacheSize = DefaultCacheSize;
    private int rdCacheSize = DefaultCacheSize;
    /**
     * Capacity of one sub file in bytes; the default Integer.MAX_VALUE lets one sub file grow to
     * about 2 GB.
     */
    private int fileBuffSize /* file size */= Integer.MAX_VALUE;
    private String buffRootPath = "";
    // **********************************************************************************************
    // Enums to define storage and IO mode
    // **********************************************************************************************
    public static enum StorageMode {
        Bin,
        File,
        BinFile
    }
    // indicates if the storage is read and write, write only and read only
    public static enum IOMode {
        Stream,
        WriteOnly,
        ReadOnly
    }
    // **********************************************************************************************
    // Constants
    // **********************************************************************************************
    public static final int Unlimited = -1;
    public static final int Zero = 0;
    public static final int DefaultCacheSize = 1024 * 1024;

    // **********************************************************************************************
    // Constructors
    // **********************************************************************************************
    /** 
     * Uses the default cache and file sizes
     * @param sourceName
     */
    public DeepFIFO(String sourceName) {
        setName(sourceName);
    }
    /**
     * Uses the default cache and file sizes, with the sub files placed in rootPath
     * @param sourceName
     * @param rootPath
     */
    public DeepFIFO(String sourceName, String rootPath) {
        setName(sourceName);
        setBuffRootPath(rootPath);
    }
    /**
     * Full arguments
     * @param sourceName
     * @param wrCacheSize
     * @param rdCacheSize
     * @param fileBuffSize
     * @param rootPath
     */
    public DeepFIFO(String sourceName, int wrCacheSize, int rdCacheSize, int fileBuffSize, String rootPath) {
        setName(sourceName);
        setWrCacheSize(wrCacheSize);
        setRdCacheSize(rdCacheSize);
        setFileBuffSize(fileBuffSize);
        setBuffRootPath(rootPath);
    }
    /**
     * Must run before the first write, since it creates the write cache and the file buffer; in
     * ReadOnly mode it does nothing and loadFrom supplies the file buffer itself.
     */
    public void init() {
        if(ioMode != IOMode.ReadOnly ) {
            wrCache = new WriteMemoryCache(wrCacheSize);
            fileBuff = new FileBuffer(buffRootPath, fileBuffSize);
        }
    }
    // **********************************************************************************************
    // Close 
    // **********************************************************************************************
    /**
     * Closes all buffers. 
     */
    public void close(boolean deleteFiles) {
        // Flushing first moves bytes still held in memory into the sub files before their handles
        // are closed.
        flushWriteCache();
        fileBuff.close(deleteFiles);
    }
    // **********************************************************************************************
    // Buffer management 
    // **********************************************************************************************
    public synchronized void flushWriteCache() {
        // Only the active buffer needs flushing, because the inactive one is emptied each time it
        // is handed to the file; an IOException from the flush is ignored.
        if(wrCache != null) 
            try {
                wrCache.flushToFile();
            } catch (IOException e) {
            }
    }
    // flushes the write cache when the file alone cannot serve len bytes
    boolean checkReadable(int len) {
        long inFile = availableInFile();
        if(inFile >= len) {
            return true;
        }
        long overall = received - rdPos;
        if(overall >= len) {
            flushWriteCache();
        }
        inFile = availableInFile();
        if(inFile >= len) {
            return true;
        }
        return false;
    }
	public long available() {
        return received - rdPos;
    }
	/**
	 * Clamps pos to 0..received, e.g. 500 with 300 received becomes 300, then drops the mapped
	 * read window so the next read maps afresh at the new position.
	 */
	public void resetReadPosition(long pos) {                    
        if (pos > received)
            pos = received;
        if (pos < 0)
            pos = 0;
        this.rdPos = pos;
        fileBuff.resetReadPosition(pos);
    }
	/**
	 * Bytes already in sub files but not yet read; bytes still in the write cache are not counted.
	 */
	public long availableInFile() {
	    return fileBuff.wrPos - fileBuff.rdPos;
	}
	// ***************************************************************************************
    // InputStream-like operations
    // ***************************************************************************************
	private byte singleByte[] = new byte[1];
    /**
     * Returns the byte as 0 to 255, or -1 when no byte is readable yet; the one-byte array is also
     * used by write(int).
     */
    public int read() throws IOException {
        if(read(singleByte) < 1) return -1;
        return singleByte[0] & 0xFF;
    }
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    /**
     * When the files cannot serve len bytes even after a flush, len is cut to what they hold, so
     * the call returns fewer bytes, or 0, instead of waiting. In WriteOnly mode it throws
     * IOException.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if(ioMode == IOMode.WriteOnly)
            throw new IOException();
        if(!checkReadable(len)) {
            len = (int) Math.min(len, availableInFile());
        }
        int rdLen = 0;
        // The rdPos < wrPos test skips FileBuffer.read when the files hold nothing unread.
        if(rdPos < fileBuff.wrPos)
            rdLen = fileBuff.read(b, off, len);
        rdPos = fileBuff.rdPos;
        return rdLen;
    }
    // ***************************************************************************************
    // OutputStream-like operations
    // ***************************************************************************************
    public int write(int b) throws IOException {
        singleByte[0] = (byte)b;
        return write(singleByte);
    }
    public int write(byte[] b) throws IOException {
        return write(b, 0, b.length);
    }
    /**
     * Accepts all len bytes unless received has already reached maxBufferSize, in which case it
     * returns 0; the limit is checked before writing, so one call can pass it, e.g. limit 100,
     * received 90 and len 20 leave received at 110. ReadOnly mode throws IOException.
     */
    public int write(byte[] b, int off, int len) throws IOException {
        if(ioMode == IOMode.ReadOnly)
            throw new IOException(); 
        if(received >= maxBufferSize)
            return 0;
        int written = wrCache.write(b, off, len); // The file buffer will allocate more files as needed.
        assert(written == len);
        received += written;
        return written;
    }
    // **********************************************************************************************
    // getter and setter methods 
    // **********************************************************************************************
    private void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public int getRdCacheSize() {
        return rdCacheSize;
    }
    public void setRdCacheSize(int cacheSize) {
        this.rdCacheSize = cacheSize;
    }
    public int getWrCacheSize() {
        return wrCacheSize;
    }
    public void setWrCacheSize(int cacheSize) {
        this.wrCacheSize = cacheSize;
    }
    public int getFileBuffSize() {
        return fileBuffSize;
    }
    public void setFileBuffSize(int fileBuffSize) {
        this.fileBuffSize = fileBuffSize;
    }
    public String getBuffRootPath() {
        return buffRootPath;
    }
    public void setBuffRootPath(String buffRootPath) {
        this.buffRootPath = buffRootPath;
    }
    public static int getDefaultCacheSize() {
        return DefaultCacheSize;
    }
    public FileBuffer getFileBuff() {
        return fileBuff;
    }
    public long getMaxBufferSize() {
        return maxBufferSize;
    }
    public void setMaxBufferSize(long maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }
    public long getReceived() {
        return received;
    }

    /**
     * Initial circularSize of every FileBuffer created afterwards; Long.MAX_VALUE turns off
     * dropping of old sub files.
     */
    public static long defaultCircularSize = Long.MAX_VALUE; 

    /**
     * Close files that are not within the truncate range.
     * @param startPos
     * @param endPos
     */
    void trim(long startPos, long endPos) {
        if(this.fileBuff != null) {
            this.fileBuff.trim(startPos, endPos);        
            this.resetReadPosition(0);
        }
        assert(false) : "not implemented or not tested feature";
    }
    //=============================================================================================
    // member classes
    //=============================================================================================
    class WriteMemoryCache {
        private ByteBuffer	cachePing 	= null;
        private ByteBuffer 	cachePong 	= null;
        private ByteBuffer 	cache		= null;
        Lock lock = new ReentrantLock();
        public WriteMemoryCache(int size) {
            cache = null;
            // A negative size selects DefaultCacheSize; a size of 0 returns with no buffers
            // allocated.
            if(size < 0) size = DefaultCacheSize;
            if(size == 0) return;
            cachePing = ByteBuffer.allocate(size);
            cachePong = ByteBuffer.allocate(size);
            cache = cachePing;
            clear();
        }
        /**
         * Called when the active buffer is full; it switches first and then writes the full buffer
         * to file, so bytes leave memory in the order they arrived.
         */
        private void togglePingPong() throws IOException {
            assert(cache.remaining() == 0);
            if(cache == cachePing) {
                cache = cachePong;
                transferBlockToFile(cachePing);
            }
            else {
                cache = cachePing;
                transferBlockToFile(cachePong);
            }
        }
        ByteBuffer getNonWritingBuffer() {
            if(cache == cachePing) return cachePong;
            return cachePing;
        }
        /**
         * True only while the inactive buffer has no room; transferBlockToFile clears every buffer
         * it writes out, so the inactive buffer normally holds no data.
         */
        public boolean hasBlockFilled() {
            return getNonWritingBuffer().remaining() == 0;
        }
        protected void clear() {
            cache.clear();
        }
        public int getWrPosition() {
            return cache.position();
        }
        /**
         * Room left before bytes must bypass memory: free space in the active buffer plus the
         * whole inactive buffer, e.g. 1 + 4 for 4-byte buffers with 3 bytes cached.
         */
        public int getWrRemaining() {
            return cache.remaining() + getNonWritingBuffer().remaining();
        }
        public synchronized int write(byte[] b, int off, int len) throws IOException {
            lock.lock();
            try {
                int written = 0;
                int toMemory = 0;
                // A full active buffer left by a previous call is written out before anything
                // else.
                if (cache.remaining() == 0) {
                    togglePingPong();
                }
                // When len exceeds all memory room, the active buffer is topped up and written
                // out, then the rest goes straight to FileBuffer; with 4-byte buffers, 3 bytes
                // cached and len 6, 1 byte fills the buffer, those 4 go to file and the other 5
                // follow directly.
                if(len > this.getWrRemaining()) {
                    toMemory  = cache.remaining();
                    if(toMemory > 0)
                        cache.put(b, off, toMemory);
                    togglePingPong();
                    int toFile = len - toMemory;
                    written = fileBuff.write(b, off + toMemory, toFile);
                    assert(written == toFile);
                    return len;
                }

                // When len fits in memory but not in the active buffer, the buffer is filled,
                // switched and written out, and the rest starts the fresh buffer; e.g. 2 bytes
                // free and len 3 puts 2 then 1. The rest always fits, because len was at most the
                // free space plus the inactive buffer.
                int remaining = cache.remaining();
                if(len > remaining) {
                    toMemory = Math.min(len, remaining);
                    cache.put(b, off, toMemory);
                    written = toMemory;
                    togglePingPong();
                    cache.put(b, off+written, len-written);
                    return len;
                } else {
                    cache.put(b, off, len);
                }
            } finally { lock.unlock(); }
            return len;
        }
        public int write(byte[] b) throws IOException {
            return write(b, 0, b.length);
        }
        protected byte[] getArray() { return cache.array(); }
        /**
         * Writes the filled part of the block, from 0 up to its position, then clears it for
         * reuse.
         */
        private synchronized int transferBlockToFile(ByteBuffer block) throws IOException  {
            int transferred = 0;
            lock.lock();
            try {
                int blockSize = block.position(); // how many bytes in this block
                transferred = fileBuff.write(block.array(), 0, blockSize);
                block.clear();
                assert(transferred == blockSize) ;
            } finally {
                lock.unlock();
            }
            return transferred;
        }
        /**
         * Pushes the partly filled active buffer to file, leaving both buffers empty.
         */
        void flushToFile() throws IOException {
            transferBlockToFile(cache);
        }
    }
    /**
     * Appends bytes to a chain of temporary sub files and reads them back by stream index; wrPos
     * counts bytes written, rdPos is the next index to read, and each SubFile records the index
     * range it covers.
     */
    class FileBuffer {
        long wrPos = 0;
        long rdPos = 0;
        int fileCapacity = Integer.MAX_VALUE;
        String rootPath = null;
        File rootDir = null;
        MappedBlock rdCache = new MappedBlock();
        ArrayList<SubFile> subFiles = new ArrayList<SubFile>();
        SubFile currentFile = null;
        long circularSize = defaultCircularSize;

        public long getCircularSize() {
            return circularSize;
        }
        public void setCircularSize(long size) {
            circularSize = size;
        }
        public FileBuffer(String rootPath, int fileSize) {
            // A fileSize of 0 returns before rootDir is set and keeps capacity at
            // Integer.MAX_VALUE; a negative one also means Integer.MAX_VALUE.
            if(fileSize == 0) return;
            if(fileSize < 0) fileSize = Integer.MAX_VALUE;
            this.fileCapacity = fileSize;
            setRootPath(rootPath);
        }
        private void setRootPath(String path) {
            rootPath = path; // path can be resolved by user
            rootDir = null;
            // An empty or null path leaves rootDir null, which makes File.createTempFile use the
            // system temporary directory.
            if(path !=null && path.length()>0)
                rootDir = new File(rootPath);
        }
        public void resetReadPosition(long position) {
            rdPos = position;
            rdCache.reset();
        }
        public void close(boolean deleteFiles) {
            // With rdCache gone, any later read throws an IOException.
            this.rdCache = null;
            for (SubFile sf : this.subFiles) {
                try {
                    // Each still valid handle has its channel closed, its descriptor synced and
                    // the file closed; exceptions are ignored per file so the loop reaches every
                    // sub file.
                    if (sf.raf.getFD().valid()) {
                        sf.raf.getChannel().close();
                        sf.raf.getFD().sync();
                        sf.raf.close();
                    }
                } catch (Exception e) {}
            }
            if (deleteFiles) {
                for (SubFile sf : this.subFiles) {
                    if (sf.tempFile != null) {
                        // deleteOnExit covers a file that delete could not remove now.
                        sf.tempFile.delete();
                        sf.tempFile.deleteOnExit();
                    }
                }
            }
        }
        /**
         * Close all files up to argument position
         * @param pos
         * @param deleteFiles 
         */
        void closeLeadingFiles(long pos, boolean deleteFiles) {
            // Closes every open sub file whose last index is below pos, except the file being
            // written; e.g. a file with startIndex 0 and length 100 ends at 99 and is closed once
            // pos reaches 100.
            int nFiles = subFiles.size(); 
            for(int i = 0; i < nFiles; i++) {
                SubFile sf = subFiles.get(i);
                if(!sf.isClosed() && sf != currentFile) {
                    // check if subfile is below specified index
                    long endIndex = sf.startIndex + sf.length - 1;
                    if(endIndex < pos) {
                        sf.close(deleteFiles);
                    }    
                }
            }
        }
        /**
         * Delete all closed files and compact the others to compensate loss of
         * files between first and last positive file.
         */
        void trim() {
            // remove files than are closed
            for(Iterator<SubFile> it = subFiles.iterator(); it.hasNext(); ) {
                SubFile sf = it.next();
                if(sf.isClosed()) {
                    it.remove();                    
                }
            }
            // adjust start index for the existing files when trimmed
            long newIndex = 0;
            // Renumbers the kept files back to back from 0, e.g. lengths 100 and 50 get startIndex
            // 0 and 100; wrPos and rdPos are not changed.
            for(SubFile sf : subFiles) {
                sf.startIndex = newIndex;
                newIndex += sf.length;
            }
        }
        /**
         * Delete all closed or invalid files, compact the others to compensate loss of
         * files between first and last positive file.
         * @param startPos
         * @param endPos
         */
        void trim(long startPos, long endPos) {
            // remove files outside of bounds
            for(Iterator<SubFile> it = subFiles.iterator(); it.hasNext(); ) {
                SubFile sf = it.next();
                // A file is kept if its index range overlaps startPos..endPos at all; closed files
                // never overlap, so they are removed as well.
                if(!sf.isWithin(startPos, endPos)) {
                    sf.close(true);
                    it.remove();                    
                }
            }
            // adjust start index for the existing files when trimmed
            long newIndex = 0;
            for(SubFile sf : subFiles) {
                sf.startIndex = newIndex;
                newIndex += sf.length;
            }
            assert(false) : "not implemented or not tested feature";
        }
        public int write(byte[] b) throws IOException {
            return write(b, 0, b.length);
        }
        /**
         * Starts a new sub file when none exists or when len does not fit in the current one's
         * remaining capacity; e.g. capacity 100, current length 90 and len 20 open a new file
         * starting at wrPos. A write larger than the capacity still goes whole into one file.
         */
        public int write(byte[] b, int off, int len) throws IOException {
            if(subFiles.size()==0) {
                nextFile();
            } else {
                if(len > fileCapacity - currentFile.raf.length())
                    nextFile();
            }
            currentFile.raf.write(b, off, len);
            currentFile.length += len;
            wrPos += len;
            return len;
        }
        /**
         * The previous file stays open for reading, since closeForWriting only records its final
         * length; the new file starts at the current wrPos, so indices run on without gaps.
         */
        private void nextFile() throws IOException {
            if(currentFile != null)
                currentFile.closeForWriting();
            currentFile = createNewTempFile(wrPos);
        }
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }
        /**
         * Loops until len bytes are copied, each pass mapping the window around rdPos and taking
         * as much as it covers, so one read can span several sub files; DeepFIFO.read only passes
         * a len the files hold.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int total = 0;
            if(rdCache==null)
                throw new IOException("Cannot read from closed file.");
            SubFile lastFile = rdCache.sf;
            while(len > 0) {
                int mapped = setupRdCache(rdPos, len);
                assert (mapped > 0);
                int read = rdCache.read(b, off, Math.min(len, mapped));
                rdPos += read;
                total += read;
                len -= read;
                off += read;
            }
            SubFile currentFile = rdCache.sf;
            // Old files are dropped only after a read has moved onto another sub file.
            // circularSize 0 deletes every file ending before rdPos; a positive value keeps
            // roughly the last circularSize bytes received, e.g. 100 MB received with circularSize
            // 40 MB deletes files ending before 60 MB and moves rdPos up to at least 60 MB.
            if(lastFile != currentFile) {
                if(circularSize != Long.MAX_VALUE) {
                    if(circularSize == 0) {
                        closeLeadingFiles(rdPos, true);
                    } else if(circularSize > 0) {
                        long pos = received - circularSize;                 
                        if (pos > 0) {
                            closeLeadingFiles(pos, true);
                            rdPos = Math.max(rdPos, pos);
                            System.out.println("Close file up to : " + pos);
                        } 
                    }
                }
            }
            return total;
        }
        /**
         * Finds the sub file holding startIndex, reusing the mapped one when it still covers it
         * and otherwise scanning subFiles in order, then makes sure a window is mapped there;
         * returns how many bytes are readable from startIndex, or 0 when no open file holds it.
         */
        private int setupRdCache(long startIndex, int len) throws IOException {
            SubFile currFile = null;
            if(rdCache.sf == null || !rdCache.sf.isWithin(startIndex)) {
                for(SubFile sf : subFiles) {
                    // a closed file is never within range
                    if(sf.isWithin(startIndex)) {
                        currFile = sf;            
                        break;
                    }
                }
            } else {
                currFile	= rdCache.sf;
            }

            if(currFile == null)
                return 0;
            return mapFileChannel(currFile, startIndex - currFile.startIndex, len);
        }
        /**
         * The single memory mapped read window: sf is the mapped sub file, and offset and size
         * give the mapped range relative to that file's start.
         */
        class MappedBlock {
            SubFile 		sf 		= null;
            MappedByteBuffer 	cache 	= null;
            long 			offset 	= 0;
            int 			size 	= 0;
            void reset() {
                sf 		= null;
                cache 	= null;
            }
            /**
             * Returns how many of len bytes from offset lie inside the window, or 0 when nothing
             * is mapped or offset is outside it; e.g. with window offset 0 and size 1000, offset
             * 900 with len 200 gives 100, with len 50 gives 50.
             */
            int isInRange(long offset, int len) {
                // is the cache mapped
                if(sf == null || cache == null || size == 0)
                    return 0;

                // is it within the range
                if(offset < this.offset || offset >= this.offset+size)
                    return 0;

                // check if reading from offset, could read len bytes or the whole mapped
                if((offset+len) < (this.offset + size))
                    return len;

                // read all mapped
                return (int) ((this.offset + size) - offset);
            }
            /**
             * Returns the number of mapped bytes readable from offset, or 0
             * @param sf
             * @param offset
             * @param len
             * @return
             */
            int isInRange(SubFile sf, long offset, int len) {
                if(this.sf == null || cache == null || size == 0)
                    return 0;
                if(this.sf != sf) return 0;

                return isInRange(offset, len);
            }
            /**
             * Re-mapped the block according to parameters
             * @param sf
             * @param offset
             * @param len
             * @return
             * @throws IOException
             */
            int remap(SubFile sf, long offset, int len) throws IOException {
                this.sf = sf;
                long maxLen = sf.length - offset;
                this.offset = offset;
                size = (int) Math.min(maxLen, rdCacheSize);
                if(sf.raf.getFD().valid()) {
                    cache = sf.raf.getChannel().map(FileChannel.MapMode.READ_ONLY, this.offset, size);    
                    cache.load();
                } else {
                    throw new RuntimeException("Accessing invalid file buffer.");
                }
                return size;
            }
            int read(byte[] b) {
                return read(b, 0, b.length);
            }
            /**
             * The buffer position counts bytes taken since the mapping began at position 0, so
             * offset plus position is the file offset being read.
             */
            int read(byte[] b, int off, int len) {
                int l = this.isInRange(this.offset+cache.position(), len);
                cache.get(b, off, l);
                return l;
            }
        }
        /**
         * Remaps only when the current window does not cover offset in the same sub file.
         */
        private int mapFileChannel(SubFile sf, long offset, int len) throws IOException  {
            int mapped = rdCache.isInRange(sf, offset, len); // reuse the current mapping
            if(mapped == 0) {
                mapped = rdCache.remap(sf, offset, len); // map as requested
            }
            return mapped;
        }

        /**
         * One temporary file covering stream indices startIndex to startIndex + length - 1, opened
         * for reading and writing.
         */
        class SubFile {
            String 		name 		= null;
            long 		startIndex 	= 0;
            private long 		length 		= 0;
            protected RandomAccessFile 	raf 		= null;
            protected File 		 	tempFile 	= null;

            public SubFile(String name, long startIndex, File tempFile) throws FileNotFoundException {
                this.name = name;
                this.startIndex = startIndex;
                this.tempFile	= tempFile;
                this.raf = new RandomAccessFile(tempFile, "rw");
            }
            /**
             * Records the file's length on disk as its final length, or 0 if that length cannot be
             * read; the handle stays open for reading.
             */
            public void closeForWriting() {
                if (this.isClosed()) {
                    assert(false); // invalid state for this operation
                    return;
                }
                try {
                    setLength(raf.length());
                } catch (IOException e) {
                    setLength(0);
                }
            }
            /**
             * Closes the handle; with deleteFile it also deletes the file and nulls raf and
             * tempFile, and only that makes isClosed report true.
             */
            public void close(boolean deleteFile) {
                if (this.isClosed()) {
                    assert(false); // was already closed
                    return;
                }
                // attempt to close it;
                System.out.println("*** closing: " + this.tempFile.getAbsolutePath());
                try {
                    if(raf.getFD().valid()) {
                        raf.getChannel().close();
                        raf.close();
                    }
                } catch (Exception e) {
                    System.out.println("*** delete exception: " + e.getMessage());
                }

                // attempt to delete it
                if(deleteFile) {
                    System.out.println("*** deleting: " + this.tempFile.getAbsolutePath());
                    try {
                        if (this.tempFile != null) {
                            this.tempFile.delete();
                            this.tempFile.deleteOnExit();
                        }
                    } catch (Exception e) {
                        System.out.println("*** discard exception: " + e.getMessage());
                    }

                    // make it an object for garbage collection
                    this.raf = null;
                    this.tempFile = null;
                }
            }
            private void setLength(long fileSize) {
                this.length = fileSize;
            }
            /**
             * Half-open test: startIndex 100 and length 50 cover indices 100 to 149.
             */
            boolean isWithin(long index) {
                if(this.isClosed()) return false;
                if(index >= startIndex && index < startIndex+length)
                    return true;
                return false;
            }
            /**
             * Overlap test with inclusive ends: for a file covering 100 to 149, (0, 99) gives
             * false and (149, 200) gives true.
             */
            boolean isWithin(long lo, long hi) {
                if(this.isClosed()) return false;
                long endIndex = startIndex+length-1;
                if(hi >= startIndex && lo <= endIndex)
                    return true;
                return false;
            }
            /**
             * Counts as closed once either raf or tempFile has been cleared.
             */
            boolean isClosed() { 
                if(raf != null && tempFile != null) 
                    return false; 
                return true;
            }
        }
        /**
         * The temp file name starts with the buffer name and the start index; files are marked for
         * deletion on JVM exit except in ReadOnly mode.
         */
        private SubFile createNewTempFile(long startIndex) throws IOException {
            File temp = File.createTempFile(name+"_"+Long.toString(startIndex)+"_", ".dat", rootDir);
            if(ioMode != IOMode.ReadOnly)
                temp.deleteOnExit();
            SubFile sf = new SubFile(temp.getName(), startIndex, temp);
            subFiles.add(sf);
            return sf;
        }
    } // class FileBuffer

    //=============================================================================================
    // Serialize and Deserialize
    //=============================================================================================
    public static void saveTo(DeepFIFO sbuff, String rootPathName) throws FileNotFoundException {
        // create the directory if it does not exist
        File dir = new File(rootPathName);
        // Creates only the last directory level; if that fails a FileNotFoundException is thrown.
        if(!(dir.isDirectory())) {
            if(!dir.mkdir()) {
                throw new FileNotFoundException();
            }
        }
        // create meta data for the buffer name
        MultipleBinaryDataFile.MetaDataFile meta = new MultipleBinaryDataFile.MetaDataFile();
        // The metadata lists each sub file's absolute path, start index and length in subFiles
        // order, and MultipleBinaryDataFile then writes it under rootPathName.
        meta.setName(sbuff.name);
        ArrayList<MultipleBinaryDataFile.BinaryDataFile> tempFiles = meta.getDataFiles();
        // create binary header and fill in the info about files
        for(FileBuffer.SubFile sf : sbuff.fileBuff.subFiles ) {
            MultipleBinaryDataFile.BinaryDataFile newBinHdr = new MultipleBinaryDataFile.BinaryDataFile();
            newBinHdr.setFilename(sf.tempFile.getAbsolutePath());
            newBinHdr.setAddress(sf.startIndex);
            newBinHdr.setLength(sf.length);
            tempFiles.add(newBinHdr);
        }
        MultipleBinaryDataFile.saveTo(meta, rootPathName);
    }
    /**
     * Rebuilds a ReadOnly buffer over the sub files listed in the metadata at rootFilePath, or
     * returns null when no metadata is loaded. Each filename is joined to the metadata file's
     * parent directory, and wrPos and received become the sum of the listed lengths while reading
     * starts at 0.
     */
    public static DeepFIFO loadFrom(String rootFilePath) throws FileNotFoundException {
        MultipleBinaryDataFile.MetaDataFile	meta = MultipleBinaryDataFile.loadFrom(rootFilePath);
        if(meta == null) return null;
        String rootDir = new File(rootFilePath).getAbsoluteFile().getParent();
        DeepFIFO newBuff = new DeepFIFO(meta.getName()); 
        // The file buffer is built here because init does nothing in ReadOnly mode; ReadOnly also
        // makes write throw.
        newBuff.fileBuff 	= newBuff.new FileBuffer(rootDir, newBuff.fileBuffSize );
        newBuff.ioMode 		= DeepFIFO.IOMode.ReadOnly;
        newBuff.init();
        newBuff.name = meta.getName();
        ArrayList<MultipleBinaryDataFile.BinaryDataFile> tempFiles = meta.getDataFiles();
        for(MultipleBinaryDataFile.BinaryDataFile bdf : tempFiles) {
            String name 	= bdf.getFilename();
            String absoluteFile = rootDir + File.separator + bdf.getFilename();
            long addr 	= bdf.getAddress();
            long len	= bdf.getLength();
            File tempFile = new File(absoluteFile); 
            FileBuffer.SubFile sf = newBuff.fileBuff.new SubFile(name, addr, tempFile);
            sf.setLength(len);
            newBuff.fileBuff.subFiles.add(sf);
            newBuff.fileBuff.wrPos += len;
        }
        newBuff.received = newBuff.fileBuff.wrPos;
        return newBuff;
    }

}
