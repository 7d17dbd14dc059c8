/*
 * Turns an object into a Record by reflecting over its public fields: each field's name and
 * declared type go into the ChannelDescriptor, and its value goes into the data array at the same
 * index. A field that is neither declared as nor holding an IDataField stops the build with a
 * RuntimeException.
 */
package com.ti.dvt.uia.utils;

import com.ti.dvt.datamodel.core.ChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;

import java.lang.reflect.Field;

/**
 * A Record builder
 */
public class RecordBuilder {
    public static class Record {
        /**
         * The data array is sized up front, so slot i lines up with the i-th field added to cd.
         */
        public Record(String name, int numFields) {
            this.cd = new ChannelDescriptor(name);
            this.data = new IDataField[numFields];
        }

        public ChannelDescriptor cd;
        public IDataField[] data;
    }

    /**
     * Builds a Record using public fields
     */
    public static Record buildRecordByObj(String name, Object object) {
        Record rec;
        Field[] fields;

        // A null object yields a null Record, not an exception.
        if (object == null)
            return null;

        fields = object.getClass().getFields();
        rec = new Record(name, fields.length);

        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];

            try {
                Object field;
                String fieldName;
                field = f.get(object);
                fieldName = f.getName();
                // The instanceof check lets a field declared as a wider type pass when its current
                // value is an IDataField; a null value in such a field fails.
                if (IDataField.class.isAssignableFrom(f.getType()) ||
                    field instanceof IDataField) {
                    rec.cd.addField(fieldName, f.getType());
                    rec.data[i] = (IDataField) field;
                } else {
                    throw new RuntimeException("Non-IDataField type is not supported");
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e.getMessage());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e.getMessage());
            }

        }
        return rec;
    }
}
