package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was created within a transaction; data holds its values by field name.
 */
public class EntityCreatedInTrans extends EventInTrans {

    private final Map<String, Object> data;

    public EntityCreatedInTrans(String code, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> context) {
        super(code, id, txId, version, context);
        // The map is kept as given, not copied, so later changes to it show through getData().
        this.data = data;
    }

    @Override
    public String getType() {
        // Always ENTITY_BUILD, the same name CachePayload carries in eventType.
        return EventType.ENTITY_BUILD.name();
    }

    public Map<String, Object> getData() {
        return data;
    }
}
