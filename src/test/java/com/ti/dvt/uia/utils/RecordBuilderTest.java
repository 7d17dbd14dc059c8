/*
 * Checks that RecordBuilder.buildRecordByObj turns an object's public fields into a record. The
 * record's descriptor carries the given name and the field names and types, and its data holds the
 * field objects themselves. A class with a field that is not an IDataField makes it throw, and a
 * null object gives null.
 */
package com.ti.dvt.uia.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.uia.dp.EventData;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecordBuilderTest {

    public static class Events {
        public EventData start = new EventData();
        public EventData stop = new EventData();
    }

    public static class Mixed {
        public EventData event = new EventData();
        public int count;
    }

    @Test
    void buildsARecordFromPublicDataFields() {
        Events events = new Events();
        RecordBuilder.Record rec = RecordBuilder.buildRecordByObj("events", events);
        assertEquals("events", rec.cd.name);
        // The test expects fields in declaration order, start before stop.
        assertEquals(List.of("start", "stop"), rec.cd.fieldNames);
        assertEquals(List.of(EventData.class, EventData.class), rec.cd.fieldTypes);
        assertArrayEquals(new IDataField[] { events.start, events.stop }, rec.data);
    }

    @Test
    void otherFieldTypesThrowAndNullGivesNull() {
        // Mixed's int count field is the one that is not an IDataField and triggers the exception.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RecordBuilder.buildRecordByObj("mixed", new Mixed()));
        assertEquals("Non-IDataField type is not supported", e.getMessage());
        assertNull(RecordBuilder.buildRecordByObj("none", null));
    }
}
