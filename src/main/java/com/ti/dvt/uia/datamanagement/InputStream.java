/*
 * Base for input streams that report available bytes as a long through bytesAvailable, which
 * available() narrows to an int.
 */
package com.ti.dvt.uia.datamanagement;

import java.io.IOException;

public abstract class InputStream extends java.io.InputStream {
    /**
     * Available bytes from this stream
     */
    public abstract long bytesAvailable() throws IOException;
    public int available() throws IOException {
        long available = bytesAvailable();
        // Counts of Integer.MAX_VALUE or more are capped, so the cast to int cannot wrap.
        if (available >= Integer.MAX_VALUE)
            available = Integer.MAX_VALUE;
        return (int) available;
    }
    public abstract void close() throws IOException ;
    public abstract int read() throws IOException ;
    public abstract int read(byte[] b, int off, int len) throws IOException ;
    public abstract void reset() throws IOException ;
}
