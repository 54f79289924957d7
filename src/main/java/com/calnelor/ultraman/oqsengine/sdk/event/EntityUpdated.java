package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was updated; oldData holds the values before, newData the whole entity after the
 * update.
 */
public class EntityUpdated extends EntityEvent {

    private final Map<String, Object> oldData;

    private final Map<String, Object> newData;

    /**
     * Both maps are kept as passed, not copied; isInMulti marks an update that was issued as part
     * of a multi update.
     */
    public EntityUpdated(String code, Long id, Map<String, Object> oldData, Map<String, Object> newData,
                         boolean isInMulti, Map<String, Object> context) {
        super(code, id, isInMulti, context);
        this.oldData = oldData;
        this.newData = newData;
    }

    public Map<String, Object> getOldData() {
        return oldData;
    }

    public Map<String, Object> getNewData() {
        return newData;
    }
}
