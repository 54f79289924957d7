package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was updated within a transaction. With both maps, data holds the values before and
 * newData the whole entity after the update; with data only, it holds the values written and
 * newData is null.
 */
public class EntityUpdatedInTrans extends EventInTrans {

    private final Map<String, Object> data;

    private final Map<String, Object> newData;

    public EntityUpdatedInTrans(String code, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> context) {
        // Leaves newData null, which marks data as the values written rather than the values
        // before the update.
        this(code, id, txId, version, data, null, context);
    }

    public EntityUpdatedInTrans(String code, Long id, Long txId, Long version, Map<String, Object> data,
                                Map<String, Object> newData, Map<String, Object> context) {
        super(code, id, txId, version, context);
        this.data = data;
        this.newData = newData;
    }

    @Override
    public String getType() {
        // Updates report as ENTITY_REPLACE; EventType has no separate update kind.
        return EventType.ENTITY_REPLACE.name();
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, Object> getNewData() {
        return newData;
    }
}
