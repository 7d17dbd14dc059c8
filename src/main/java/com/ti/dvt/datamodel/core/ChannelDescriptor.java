package com.ti.dvt.datamodel.core;

import java.util.ArrayList;

/**
 * Describes the fields of a record: their names and types, in order.
 */
public class ChannelDescriptor {
    public String name;
    public ArrayList<String> fieldNames = new ArrayList<String>();
    public ArrayList<Class<?>> fieldTypes = new ArrayList<Class<?>>();

    public ChannelDescriptor(String name) {
        this.name = name;
    }

    /**
     * fieldNames and fieldTypes stay parallel: index i of each describes the same field.
     * Duplicates are kept.
     */
    public void addField(String name, Class<?> type) {
        fieldNames.add(name);
        fieldTypes.add(type);
    }
}
