/*
 * Checks EventData built on a UIAEngine event record: its numeric value is the event ID, its text
 * is the formatted message, and it has an external form, a clone and a copy. bytes writes the
 * external form through a DataOutputStream so that forms can be compared.
 */
package com.ti.dvt.uia.dp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.ti.dvt.uia.core.UIAEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class EventDataTest {

    static EventData event(int eventID, String msg) {
        UIAEngine.DvtEventRecord rec = new UIAEngine.DvtEventRecord(new UIAEngine());
        rec.getRecord().eventID = eventID;
        rec.getRecord().formattedMsg = msg;
        return new EventData(rec);
    }

    static byte[] bytes(EventData e) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        e.writeExternal(new DataOutputStream(out));
        return out.toByteArray();
    }

    @Test
    void valueIsTheEventIDAndTextTheMessage() {
        EventData e = event(42, "task started");
        assertEquals(42, e.intValue());
        assertEquals(42L, e.longValue());
        assertEquals(42.0, e.doubleValue());
        assertEquals("task started", e.toString());
    }

    @Test
    void externalFormKeepsValueAndState() throws Exception {
        EventData e = event(42, "task started");
        byte[] valid = bytes(e);
        // The form is exactly getStorageSize bytes long and starts with the ID as a big-endian
        // int, the byte order both DataOutputStream and ByteBuffer use by default.
        assertEquals(e.getStorageSize(), valid.length);
        assertEquals(42, ByteBuffer.wrap(valid).getInt());
        // Byte 4, just after the ID, differs from the one written by an EventData made with no
        // record, so the form carries more than the ID.
        assertNotEquals(bytes(new EventData())[4], valid[4]);

        EventData fromStream = new EventData();
        fromStream.readExternal(new DataInputStream(new ByteArrayInputStream(valid)));
        assertArrayEquals(valid, bytes(fromStream));
        assertEquals(42, fromStream.intValue());
        // The message is not part of the external form, so the text of the event read back is its
        // ID.
        assertEquals("42", fromStream.toString());

        // With three spare bytes, the same form is written once at the buffer's position and read
        // back after flip, then once at absolute index 3.
        ByteBuffer buffer = ByteBuffer.allocate(e.getStorageSize() + 3);
        e.writeExternal(buffer);
        buffer.flip();
        EventData relative = new EventData();
        relative.readExternal(buffer);
        assertArrayEquals(valid, bytes(relative));

        buffer.clear();
        e.writeExternal(buffer, 3);
        EventData atIndex = new EventData();
        atIndex.readExternal(buffer, 3);
        assertArrayEquals(valid, bytes(atIndex));
    }

    @Test
    void cloneCopiesTheRecordIndependently() throws IOException {
        EventData e = event(42, "task started");
        EventData clone = (EventData) e.clone();
        assertEquals(42, clone.intValue());
        assertEquals("task started", clone.toString());
        assertArrayEquals(bytes(e), bytes(clone));
        // The clone holds its own record: setting its ID to 7 leaves the original at 42.
        assertNotSame(e.getEvtRec(), clone.getEvtRec());

        clone.getEvtRec().getRecord().eventID = 7;
        assertEquals(42, e.intValue());
    }

    @Test
    void copyFromAnotherFieldTypeChangesNothing() throws IOException {
        EventData e = event(42, "task started");
        byte[] before = bytes(e);
        // A lambda is an IDataField but not an EventData; copying from it leaves every byte of the
        // form unchanged.
        e.copy(src -> { });
        assertArrayEquals(before, bytes(e));
        assertEquals(42, e.intValue());
    }
}
