/*
 * Adds a map of field name to value to what EntityEvent carries, storing the map as given. The
 * four-argument constructor delegates with isInMulti set to false.
 */
package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was created; data holds its values by field name.
 */
public class EntityCreated extends EntityEvent {

    private final Map<String, Object> data;

    public EntityCreated(String code, Long id, Map<String, Object> data, boolean isInMulti, Map<String, Object> context) {
        super(code, id, isInMulti, context);
        this.data = data;
    }

    public EntityCreated(String code, Long id, Map<String, Object> data, Map<String, Object> context) {
        this(code, id, data, false, context);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
