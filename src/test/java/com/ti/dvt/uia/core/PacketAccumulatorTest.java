/*
 * Checks how PacketAccumulator reassembles numbered packets: each write returns a Mode for that
 * packet, and the stored bytes are read from the backing array up to getTotal. The tests cover a
 * rising sequence with a gap and a duplicate, a falling sequence, numbers in no order, and data
 * far larger than the size passed to reset.
 */
package com.ti.dvt.uia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PacketAccumulatorTest {

    private static PacketAccumulator.Mode write(PacketAccumulator pa, int packetNum, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return pa.write(packetNum, bytes, 0, bytes.length);
    }

    /**
     * Reads the backing array from index 0, so it assumes the stored bytes begin there.
     */
    private static String content(PacketAccumulator pa) {
        return new String(pa.getBuffer().array(), 0, pa.getTotal(), StandardCharsets.US_ASCII);
    }

    @Test
    void reassemblesPacketsInOrderAndCountsThem() {
        PacketAccumulator pa = new PacketAccumulator("x", 1);
        pa.reset(1, 16, 1, 4);
        assertEquals(PacketAccumulator.Mode.Normal, write(pa, 0, "AA"));
        assertEquals(PacketAccumulator.Mode.Skipped, write(pa, 2, "CC"));
        assertEquals(PacketAccumulator.Mode.BackOrder, write(pa, 1, "BB"));
        assertEquals(PacketAccumulator.Mode.Duplicated, write(pa, 1, "BB"));
        assertEquals("AABBCC", content(pa));
        assertEquals(6, pa.getTotal());
        assertEquals(3, pa.getCount());
        assertEquals(1, pa.getDroppedPackets());
    }

    @Test
    void decreasingSequenceComesOutAscending() {
        PacketAccumulator pa = new PacketAccumulator("x", 1);
        // With -1 the numbers fall: packet 1 lands between 2 and 0, and nothing counts as dropped.
        pa.reset(1, 16, -1, 3);
        assertEquals(PacketAccumulator.Mode.Normal, write(pa, 2, "AA"));
        assertEquals(PacketAccumulator.Mode.Skipped, write(pa, 0, "CC"));
        assertEquals(PacketAccumulator.Mode.BackOrder, write(pa, 1, "BB"));
        assertEquals("AABBCC", content(pa));
        assertEquals(0, pa.getDroppedPackets());
    }

    @Test
    void discreteSequenceStoresInArrivalOrder() {
        PacketAccumulator pa = new PacketAccumulator("x", 1);
        // With 0 the numbers set no order: a repeated 5 is stored again in arrival order, and
        // every write is Normal.
        pa.reset(1, 16, 0, Integer.MAX_VALUE);
        assertEquals(PacketAccumulator.Mode.Normal, write(pa, 5, "AA"));
        assertEquals(PacketAccumulator.Mode.Normal, write(pa, 1, "BB"));
        assertEquals(PacketAccumulator.Mode.Normal, write(pa, 5, "CC"));
        assertEquals("AABBCC", content(pa));
        assertEquals(3, pa.getCount());
    }

    @Test
    void writingPastCapacityKeepsEveryByte() {
        PacketAccumulator pa = new PacketAccumulator("x", 1);
        // Each write is 600 bytes against the 4 passed to reset, and packet 2 comes before 1, yet
        // all 1800 bytes come back in packet order.
        pa.reset(1, 4, 1, 3);
        char[] a = new char[600], b = new char[600], c = new char[600];
        Arrays.fill(a, 'a');
        Arrays.fill(b, 'b');
        Arrays.fill(c, 'c');
        write(pa, 0, new String(a));
        write(pa, 2, new String(c));
        write(pa, 1, new String(b));
        assertEquals(new String(a) + new String(b) + new String(c), content(pa));
    }
}
