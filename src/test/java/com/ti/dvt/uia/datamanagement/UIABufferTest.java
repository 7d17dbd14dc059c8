/*
 * Checks UIABuffer FIFOs in JUnit temp folders: bytes written to the write port read back in
 * order, temp files are deleted or kept on close, saved buffers reload read-only, and a circular
 * size limits what a slow reader can still get. ring builds small buffers with 8-byte cache blocks
 * and 20-byte temp files, so file counts change after only a few writes.
 */
package com.ti.dvt.uia.datamanagement;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UIABufferTest {

    @TempDir
    Path dir;

    /**
     * Byte i is 7i + i/251, truncated to a byte. The second term shifts the pattern every 251
     * bytes, so two bytes 256 apart never match; byte 19 is 133.
     */
    static byte[] data(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7 + i / 251);
        }
        return b;
    }

    static byte[] read(UIABuffer.ReadPort in, int length) throws IOException {
        byte[] b = new byte[length];
        assertEquals(length, in.read(b, 0, length));
        return b;
    }

    /**
     * Counts every entry in the folder, so a test's folder must hold only its own buffer's files.
     */
    static int fileCount(Path folder) {
        return new File(folder.toString()).list().length;
    }

    @Test
    void fifoReadsBackInOrderWhatWasWritten() throws IOException {
        UIABuffer fifo = UIABuffer.createFIFO("fifo", dir.toString());
        // One and a half cache blocks span a full block and part of the next; all of it is
        // available without a flush.
        byte[] data = data(fifo.getInputCacheBlockSize() * 3 / 2);
        fifo.getWritePort().write(data);
        UIABuffer.ReadPort in = fifo.getReadPort();
        assertEquals(data.length, in.available());
        assertArrayEquals(data, read(in, in.available()));

        // These 5 bytes are read after the flush: the port returns 5 of the 100 asked for, then
        // reports 0 available, and read() returns -1.
        fifo.getWritePort().write(data, 0, 5);
        fifo.getWritePort().flush();
        byte[] more = new byte[100];
        assertEquals(5, in.read(more, 0, more.length));
        assertArrayEquals(Arrays.copyOf(data, 5), Arrays.copyOf(more, 5));
        assertEquals(data.length + 5, fifo.getReceived());
        assertEquals(0, in.available());
        assertEquals(-1, in.read());

        // resetReadPosition moves the reader back; at position 19 the byte is 19 * 7 = 133.
        in.resetReadPosition(0);
        assertArrayEquals(Arrays.copyOf(data, 16), read(in, 16));
        in.resetReadPosition(19);
        assertEquals(133, in.read());
    }

    @Test
    void closeDeletesOrKeepsTheTempFiles() throws IOException {
        for (boolean discard : new boolean[] { true, false }) {
            Path folder = Files.createDirectory(dir.resolve("discard" + discard));
            UIABuffer fifo = UIABuffer.createFIFO("fifo", folder.toString());
            fifo.getWritePort().write(data(10));
            // close is called twice with a flush between; afterwards the folder holds no file when
            // discarding and one file when not.
            fifo.close(discard);
            fifo.getWritePort().flush();
            fifo.close(discard);
            assertEquals(discard ? 0 : 1, fileCount(folder));
        }
    }

    @Test
    void savedFifoReloadsAfterItsTempFilesAreDeleted() throws IOException {
        Path temp = Files.createDirectory(dir.resolve("temp"));
        UIABuffer fifo = UIABuffer.createFIFO("saved", temp.toString());
        byte[] data = data(100);
        fifo.getWritePort().write(data);
        fifo.getWritePort().flush();
        String saveDir = dir.resolve("save").toString();
        // The saved copy does not depend on the temp files: after close(true) empties temp,
        // reloading from saved.xml still returns all 100 bytes.
        fifo.saveBufferTo(saveDir);
        fifo.close(true);
        assertEquals(0, fileCount(temp));

        UIABuffer loaded = UIABuffer.createReadOnlyBuffer("saved", saveDir + "/saved.xml");
        assertEquals(data.length, loaded.getAvailable());
        assertArrayEquals(data, read(loaded.getReadPort(), data.length));
    }

    @Test
    void savedWriteOnlyBufferReloads() throws IOException {
        UIABuffer writeOnly = UIABuffer.createWriteOnlyBuffer("wo", dir.toString());
        // A write-only buffer has no read port, yet once saved it reloads with one.
        assertNull(writeOnly.getReadPort());
        byte[] data = data(100);
        writeOnly.getWritePort().write(data);
        writeOnly.getWritePort().flush();
        writeOnly.saveBufferTo(dir.toString());

        UIABuffer loaded = UIABuffer.createReadOnlyBuffer("wo", dir + "/wo.xml");
        assertArrayEquals(data, read(loaded.getReadPort(), data.length));
    }

    @Test
    void missingOrForeignRootFileGivesNoReadPort() throws IOException {
        // A well-formed root file whose object is an ArrayList, not a saved buffer; it gives no
        // read port and 0 available, just like a missing file.
        Path foreign = Files.writeString(dir.resolve("foreign.xml"),
                "<java version=\"17\" class=\"java.beans.XMLDecoder\"><object class=\"java.util.ArrayList\"/></java>");
        for (String rootFile : new String[] { dir + "/none.xml", foreign.toString() }) {
            UIABuffer loaded = UIABuffer.createReadOnlyBuffer("none", rootFile);
            assertNull(loaded.getReadPort());
            assertEquals(0, loaded.getAvailable());
            loaded.close(false);
        }
    }

    static UIABuffer ring(Path dir, long circularSize) {
        UIABuffer fifo = new UIABuffer();
        fifo.setTempRoot(dir.toString());
        fifo.setInputCacheBlockSize(8);
        fifo.setTempFileSize(20);
        fifo.init("ring", UIABuffer.Mode.Stream);
        fifo.setCircularSize(circularSize);
        return fifo;
    }

    @Test
    void circularSizeZeroDeletesFilesAlreadyRead() throws IOException {
        // Six 8-byte writes put 48 bytes into three 20-byte temp files. With circular size 0,
        // reading deletes files: after 16 bytes two remain, after 48 one remains, and after 8 more
        // are written and read one still remains.
        UIABuffer fifo = ring(dir, 0);
        byte[] data = data(56);
        for (int off = 0; off < 48; off += 8) {
            fifo.getWritePort().write(data, off, 8);
        }
        fifo.getWritePort().flush();
        assertEquals(3, fileCount(dir));

        UIABuffer.ReadPort in = fifo.getReadPort();
        assertArrayEquals(Arrays.copyOf(data, 16), read(in, 16));
        assertEquals(2, fileCount(dir));
        assertArrayEquals(Arrays.copyOfRange(data, 16, 48), read(in, 32));
        assertEquals(1, fileCount(dir));

        fifo.getWritePort().write(data, 48, 8);
        assertArrayEquals(Arrays.copyOfRange(data, 48, 56), read(in, 8));
        assertEquals(1, fileCount(dir));
    }

    @Test
    void circularSizeSkipsALaggingReaderAndLosesNothingForOneThatKeepsUp() throws IOException {
        // With circular size 20 and 48 bytes written, a reader at byte 4 is moved on to byte 28 =
        // 48 - 20, so only the last 20 bytes stay readable. A reader that drains each 8-byte write
        // loses nothing.
        UIABuffer fifo = ring(dir, 20);
        byte[] data = data(96);
        fifo.getWritePort().write(data, 0, 48);
        fifo.getWritePort().flush();
        UIABuffer.ReadPort in = fifo.getReadPort();
        assertArrayEquals(Arrays.copyOf(data, 4), read(in, 4));
        assertEquals(20, in.available());
        assertArrayEquals(Arrays.copyOfRange(data, 28, 48), read(in, 20));

        for (int off = 48; off < data.length; off += 8) {
            fifo.getWritePort().write(data, off, 8);
            assertEquals(8, in.available());
            assertArrayEquals(Arrays.copyOfRange(data, off, off + 8), read(in, 8));
        }
        assertEquals(0, in.available());
    }
}
