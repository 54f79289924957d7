package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was deleted; data holds its last values by field name.
 */
public class EntityDeleted extends EntityEvent {

    private final Map<String, Object> data;

    public EntityDeleted(String code, Long id, Map<String, Object> data, boolean isInMulti, Map<String, Object> context) {
        super(code, id, isInMulti, context);
        // The map is kept as given, not copied, so later changes show through getData().
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
