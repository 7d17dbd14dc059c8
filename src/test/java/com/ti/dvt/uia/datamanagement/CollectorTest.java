/*
 * Drives Collector through a lambda agent whose registerReceiver keeps the receiver, which send
 * then feeds with headers and ASCII packets. A logger ID carries the instance from bit 16 up and
 * the module below it, so 3 << 16 | 1 is instance 3, module 1. readAll flushes the collector
 * before it reads the storage of a claimed buffer.
 */
package com.ti.dvt.uia.datamanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.uia.host.core.IEventAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorTest {

    @TempDir
    Path dir;

    Collector collector = new Collector();
    IEventAgent.EventOutputStream receiver;

    @BeforeEach
    void addAgent() {
        collector.setTempRoot(dir.toString());
        // Calling this again, as the re-add test does, registers a fresh receiver into the same
        // field.
        collector.addAgent("target", "agent", (portID, receiver) -> this.receiver = receiver);
    }

    void send(long loggerID, int reserved, int seqNum, String packet) throws IOException {
        IEventAgent.OutputHeader header = new IEventAgent.OutputHeader();
        header.loggerID = loggerID;
        header.reserved = reserved;
        header.seqNum = seqNum;
        byte[] bytes = packet.getBytes(StandardCharsets.US_ASCII);
        receiver.write(header, bytes, 0, bytes.length);
    }

    String readAll(Collector.LogBuffer log) throws IOException {
        collector.flush();
        UIABuffer.ReadPort in = log.getStorage().getReadPort();
        byte[] bytes = new byte[in.available()];
        return new String(bytes, 0, in.read(bytes, 0, bytes.length), StandardCharsets.US_ASCII);
    }

    @Test
    void routesClaimedPacketsInOrderAndCountsLostOnes() throws IOException {
        Collector.LogBuffer log = collector.claim("target", "agent", 3);
        // Claimed instance 3 gets packets 0, 1 and 3: 6 + 5 + 10 = 21 claimed bytes, and the
        // missing 2 is one lost packet. The 9 bytes sent to unclaimed instance 7 still count
        // toward the flow total of 30.
        send(3 << 16 | 1, 0, 0, "Hello ");
        send(3 << 16 | 1, 0, 1, "from ");
        send(3 << 16 | 1, 0, 3, "the target");
        send(7 << 16 | 1, 0, 4, "unclaimed");
        assertEquals("Hello from the target", readAll(log));
        assertEquals(21, collector.getReceivedBytes());
        assertEquals(30, collector.getFlowMonitor().total.counts);
        assertEquals(1, collector.getFlowMonitor().getNumLostPackets());
        // The claim creates the folder target/agent under the temp root.
        assertTrue(dir.resolve("target/agent").toFile().isDirectory());
    }

    @Test
    void routesByReservedWhenTheInstanceHasNoClaim() throws IOException {
        Collector.LogBuffer log = collector.claim("target", "agent", 9);
        // Instance 3 has no claim, so the reserved field 9 selects the buffer claimed for 9.
        send(3 << 16 | 1, 9, 0, "by reserved");
        assertEquals("by reserved", readAll(log));
    }

    @Test
    void claimsAreListedAndUnclaimStopsRouting() throws IOException {
        // claim returns null for a target or agent that was never added, and so does
        // getClaimedBuffers.
        assertNull(collector.claim("other", "agent", 3));
        assertNull(collector.claim("target", "other", 3));
        assertNull(collector.getClaimedBuffers("target", "other"));
        Collector.LogBuffer log3 = collector.claim("target", "agent", 3);
        Collector.LogBuffer log4 = collector.claim("target", "agent", 4);
        assertEquals(Set.of(3L, 4L), collector.getClaimedBuffers("target", "agent").keySet());
        assertEquals(Set.of(log3, log4), Set.copyOf(collector.getAllClaimedBuffers()));

        // After unclaim, packets for instance 3 reach no buffer and add nothing to
        // getReceivedBytes.
        collector.findAgentPort("target", "agent").unclaim(3);
        send(3 << 16 | 1, 0, 0, "dropped");
        assertEquals(0, collector.getReceivedBytes());
        assertEquals("", readAll(log3));
        assertEquals(Set.of(log4), Set.copyOf(collector.getAllClaimedBuffers()));
    }

    @Test
    void reAddedAgentIsRegisteredAndItsClaimsAreCleared() throws IOException {
        collector.claim("target", "agent", 3);
        // Cleared so that the send below fails unless addAgent registers the receiver again.
        receiver = null;
        addAgent();
        assertEquals(Set.of(), collector.getClaimedBuffers("target", "agent").keySet());
        Collector.LogBuffer log = collector.claim("target", "agent", 3);
        send(3 << 16 | 1, 0, 0, "again");
        assertEquals("again", readAll(log));
    }

    @Test
    void loggerIDDecodesDynamicInstanceAndModule() {
        // In 0x80050002 the top bit marks the ID as dynamic, the rest of the upper half gives
        // instance 5, and the lower half gives module 2.
        Collector.LoggerID id = new Collector.LoggerID(0x80050002L);
        assertTrue(id.isDynamic());
        assertEquals(5, id.getInstanceID());
        assertEquals(2, id.getModuleID());
    }
}
