package com.ti.dvt.uia.core;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A packet accumulator stores consecutive packet data in a buffer.
 * It also maintains metadata including:
 * - Capacity: the size of the internal storage in bytes
 * - Step: 1 for increasing sequence (0,1,2,...) and -1 for decreasing sequence (255,254,...,)
 * - Total number of packets
 * - Packet count
 * - Total number of bytes
 */
public class PacketAccumulator {
    static class Manager {

        public void clear() {
        }
    }
    String name;
    int id;
    int snapshotID = 0;
    ByteBuffer buffer;
    int capacity = 0;
    int step = 1;
    int numPackets = Integer.MAX_VALUE;
    int count = 0;
    int total = 0;
    public static int defaultCapacity = 1024 * 64;
    TreeMap<Integer, PacketIndex> plist = new TreeMap<Integer, PacketIndex>();

    class PacketIndex {
        int id;
        int length;
        int position;

        public PacketIndex(int id, int length, int position) {
            this.id = id;
            this.length = length;
            this.position = position;
        }
    }

    /**
     * Starts with no buffer (capacity 0), an increasing sequence and an unknown packet count, so
     * only totals and indexes are kept until the next reset.
     */
    public PacketAccumulator(String name, int id) {
        this.name = name;
        this.id = id;
        reset(0, 0, 1, Integer.MAX_VALUE);
    }

    /**
     * @brief Causes this packet accumulator to be reinitialized for the next snapshot.
     * @param id                        The snapshot ID of the next snapshot.
     * @param bufferCapacity            The capacity of the internal storage for the next
     *                                  snapshot. It grows dynamically if this value is less
     *                                  than actual capacity needed.
     * @param step                      1 or -1 for continuous packet sequence or 0 for discrete
     *                                  packet sequences.
     * @param packets                   How many packets in the next snapshot (only valid for
     *                                  a continuous packet sequence. In a backward sequence, numPackets
     *                                  is needed to normalize the packet number since the first packet
     *                                  may not be numbered zero.
     */
    public void reset(int id, int bufferCapacity, int step, int packets) {
        // Any positive step is stored as 1 and any negative step as -1; 0 selects discrete
        // numbering, where write ignores the caller's packet number.
        setStep(step);
        snapshotID = id;
        numPackets = packets;
        allocate(bufferCapacity);
        reset();
    }

    /**
     * Rewinds for reuse and drops all packet indexes. Buffer capacity, step, snapshot ID and
     * packet count stay as they are.
     */
    public void reset() {
        count = 0;
        total = 0;
        if (buffer != null) {
            buffer.position(0);
        }
        plist.clear();
    }

    public void done() {
    }

    /**
     * @brief Appends packet data at the end of the current snapshot buffer
     * @param buffer                    An array of packet data
     * @param offset                    The offset of the buffer where the data begins
     * @param length                    The number of bytes of the packet data
     */
    void append(byte[] buffer, int offset, int length) {
        // With no buffer only the byte total advances, so getTotal still reports the snapshot
        // size.
        if (this.buffer != null) {
            if (this.buffer.remaining() < length) {
                // Grows the buffer to the current capacity plus this packet; reallocate also adds
                // 1024 bytes of slack.
                reallocate(this.buffer.capacity() + length);
            }
            this.buffer.put(buffer, offset, length);
        }
        total += length;
    }

    /**
     * @brief Inserts packet data in the middle of the snapshot buffer at a designated position
     * @param here                      Where the new packet belongs (the position of
     *                                  the packet that comes after the new packet)
     * @param buffer                    An array of packet data
     * @param offset                    The offset of the buffer where the data begins
     * @param length                    The number of bytes of the packet data
     */
    void insert(int here, byte[] buffer, int offset, int length) {
        // With no buffer there is nothing to shift, so only the byte total changes.
        if (this.buffer == null) {
            total += length;
            return;
        }
        if (this.buffer.remaining() < length) {
            reallocate(this.buffer.capacity() + length);
        }
        int last = this.buffer.position();
        // An insert point at or past the write position is simply an append.
        if (here >= last) {
            this.buffer.put(buffer, offset, length);
            total += length;
            return;
        }
        //Save the trailing data, write the new packet, then write the trailing data back after it
        int moved = last - here;
        this.buffer.position(here);
        assert (this.buffer.position() == here);
        byte[] tempBuff = new byte[moved];
        this.buffer.get(tempBuff);
        this.buffer.position(here);
        this.buffer.put(buffer, offset, length);
        this.buffer.put(tempBuff, 0, moved);
        total += length;
    }

    int toNative(int packetNum) {
        if (step < 0) {
            packetNum = numPackets - 1 - packetNum;
        }
        return packetNum;
    }

    /**
     * Maps decreasing numbers onto 0,1,2,... Example: with numPackets 256, packet 255 becomes 0
     * and packet 254 becomes 1. Increasing and discrete sequences pass through unchanged.
     */
    int toZeroBase(int packetNum) {
        if (step < 0) {
            //Decreasing sequence... packet max value is assumed to be numPackets-1
            packetNum = (numPackets - 1) - packetNum;
        }
        return packetNum;
    }

    public enum Mode {

        Normal, Duplicated, Skipped, BackOrder
    }

    /**
     * Stores one packet under its zero-based number and keeps the buffer ordered by that number.
     * Returns how the packet related to those already stored. A Duplicated packet is neither
     * stored nor counted.
     */
    public Mode write(int packetNum, byte[] buffer, int offset, int length) {
        PacketIndex last;
        PacketIndex pi = null;
        Mode mode;
        int pos;
        int zbPacketNum = toZeroBase(packetNum);
        if (plist.isEmpty()) {
            // In a discrete sequence the first packet is always numbered 0.
            if (step == 0) {
                zbPacketNum = 0;
            }
            pi = new PacketIndex(zbPacketNum, length, 0);
            plist.put(zbPacketNum, pi);
            append(buffer, offset, length);
            count++;
            return Mode.Normal;
        }
        last = plist.lastEntry().getValue();
        if (step == 0) {
            // Discrete packets are numbered one past the highest stored ID, so they are never
            // reported as Duplicated or BackOrder.
            zbPacketNum = last.id + 1;
        }
        if (plist.get(zbPacketNum) != null) {
            return Mode.Duplicated;
        }

        if (zbPacketNum > last.id) {
            // Any gap above the last ID is reported as Skipped. The packet is still stored at the
            // end, exactly as a Normal packet is.
            if ((zbPacketNum - last.id) == 1) {
                mode = Mode.Normal;
            } else {
                mode = Mode.Skipped;
            }
        } else {
            mode = Mode.BackOrder;
        }
        switch (mode) {
            case Normal:
                // Without a buffer, the running byte total serves as the logical position.
                pos = this.buffer != null ? this.buffer.position() : total;
                pi = new PacketIndex(zbPacketNum, length, pos);
                plist.put(zbPacketNum, pi);
                append(buffer, offset, length);
                break;
            case Skipped:
                pos = this.buffer != null ? this.buffer.position() : total;
                pi = new PacketIndex(zbPacketNum, length, pos);
                plist.put(zbPacketNum, pi);
                append(buffer, offset, length);
                break;
            case BackOrder:
                // The number is not yet present and is below the last ID, so this view is
                // non-empty and its first entry is the next higher packet. The new data takes that
                // packet's position.
                SortedMap<Integer, PacketIndex> tailMap = plist.tailMap(zbPacketNum);
                PacketIndex nextHigher = tailMap.get(tailMap.firstKey());
                pos = nextHigher.position;
                // Every later packet moves up by the inserted length, so the recorded positions
                // stay in step with the bytes that insert shifts.
                for (PacketIndex xpi : tailMap.values()) {
                    xpi.position += length;
                }
                pi = new PacketIndex(zbPacketNum, length, pos);
                plist.put(zbPacketNum, pi);
                insert(pos, buffer, offset, length);
        }
        count++;

        return mode;
    }

    /**
     * A capacity of 0 means no buffer. A negative capacity or Integer.MAX_VALUE means the 64 KiB
     * default. An existing buffer is kept if its capacity is at least the requested value. New
     * buffers get 1024 bytes beyond the capacity.
     */
    void allocate(int newCapacity) {
        capacity = newCapacity;
        if (capacity == 0) {
            buffer = null;
            return;
        }
        if (capacity < 0 || capacity == Integer.MAX_VALUE) {
            capacity = PacketAccumulator.defaultCapacity;
        }
        if (buffer != null && buffer.capacity() >= newCapacity) {
            return;
        }
        buffer = ByteBuffer.allocate(capacity + 1024);
    }

    /**
     * Does nothing when there is no buffer or the buffer is already large enough. Otherwise it
     * copies the whole backing array into a larger one and restores the write position.
     */
    void reallocate(int newCapacity) {
        if (buffer == null || capacity == 0) {
            return;
        }
        if (buffer.capacity() >= newCapacity) {
            return;
        }
        ByteBuffer buf = ByteBuffer.allocate(newCapacity + 1024);
        buf.put(buffer.array());
        buf.position(buffer.position());
        buffer = buf;
    }

    /**
     * @brief Counts how many packets had been lost in the snapshot
     * @return how many pakets
     */
    public int getDroppedPackets() {
        // Example: numPackets 10 with 7 distinct packets stored gives 3. Duplicates are never
        // stored, so they are not subtracted twice.
        if (numPackets <= 0 || numPackets == Integer.MAX_VALUE) {
            //the number of packets in the snapshot is not known
            return 0;
        }
        return numPackets - plist.size();
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public int getSnapshotID() {
        return snapshotID;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public int getStep() {
        return step;
    }

    void setStep(int step) {
        if (step > 0) {
            step = 1;
        } else if (step < 0) {
            step = -1;
        }
        this.step = step;
    }

    public int getNumPackets() {
        return numPackets;
    }

    /**
     * @brief Gets the total number of packets in the snapshot buffer
     * @return number of packets
     */
    public int getCount() {
        return count;
    }

    /**
     * @brief Gets the total number of bytes in the snapshot buffer
     * @return number of bytes
     */
    public int getTotal() {
        return total;
    }
}
