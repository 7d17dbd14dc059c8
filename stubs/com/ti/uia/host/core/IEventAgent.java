// Stand-in for the UIA host library's (com.ti.uia.host) event agent interface, which TI does not publish.
package com.ti.uia.host.core;

import java.io.IOException;

/**
 * An event agent receives UIA packets from a target and hands each one, with its header,
 * to the receiver registered for a port.
 */
public interface IEventAgent {
    public void registerReceiver(int portID, EventOutputStream receiver);

    /**
     * Header of a UIA event packet.
     */
    public static class OutputHeader {
        public long loggerID;
        public int reserved;
        public int seqNum;
    }

    /**
     * Receiver of the packets of an agent.
     */
    public static abstract class EventOutputStream extends OutputStream {
        public abstract void write(OutputHeader header, byte[] buffer, int offset, int length) throws IOException;

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b });
        }
    }
}
