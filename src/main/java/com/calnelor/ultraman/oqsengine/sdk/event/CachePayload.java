package com.calnelor.ultraman.oqsengine.sdk.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * One event of a transaction as the engine's expand sends it (zipped JSON):
 * {"eventType": "ENTITY_BUILD", "classId": 1, "id": 2, "fieldValueMapping": {"3": "v"},
 * "oldFieldValueMapping": {...}}. The mappings are keyed by field id; the old one is set for
 * ENTITY_REPLACE only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CachePayload {

    private EventType eventType;

    /**
     * Primitive longs: a classId or id missing from the JSON reads as 0, not null.
     */
    private long classId;

    private long id;

    /**
     * Keys are field ids. Jackson parses the JSON object's string keys, such as "3", into Long.
     */
    private Map<Long, String> fieldValueMapping;

    /**
     * Null unless the event is ENTITY_REPLACE.
     */
    private Map<Long, String> oldFieldValueMapping;

    /**
     * Jackson needs this no-arg constructor and the setters to build the object.
     */
    public CachePayload() {
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<Long, String> getFieldValueMapping() {
        return fieldValueMapping;
    }

    public void setFieldValueMapping(Map<Long, String> fieldValueMapping) {
        this.fieldValueMapping = fieldValueMapping;
    }

    public Map<Long, String> getOldFieldValueMapping() {
        return oldFieldValueMapping;
    }

    public void setOldFieldValueMapping(Map<Long, String> oldFieldValueMapping) {
        this.oldFieldValueMapping = oldFieldValueMapping;
    }
}
