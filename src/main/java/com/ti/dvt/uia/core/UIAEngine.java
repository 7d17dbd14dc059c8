package com.ti.dvt.uia.core;

import com.ti.uia.host.decoder.EventRecord;

/**
 * The UIA engine: its event records carry a decoded UIA event along with the engine that decoded it.
 */
public class UIAEngine {
    /**
     * copy takes only eventID and formattedMsg; every other EventRecord field keeps its own value.
     */
    public static class DvtEventRecord {
        UIAEngine parentEngine;
        EventRecord record = new EventRecord();

        public DvtEventRecord(UIAEngine parentEngine) {
            this.parentEngine = parentEngine;
        }

        public UIAEngine getParentEngine() {
            return parentEngine;
        }

        public EventRecord getRecord() {
            return record;
        }

        /**
         * Takes the parent engine and the values of the source's record, keeping this record's own instance.
         */
        public void copy(DvtEventRecord src) {
            // The engine reference is shared, not duplicated.
            parentEngine = src.parentEngine;
            record.eventID = src.record.eventID;
            record.formattedMsg = src.record.formattedMsg;
        }
    }
}
