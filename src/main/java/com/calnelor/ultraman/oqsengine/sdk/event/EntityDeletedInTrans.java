package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * An entity was deleted within a transaction; data holds its last values when they are known,
 * otherwise it is null.
 */
public class EntityDeletedInTrans extends EventInTrans {

    private final Map<String, Object> data;

    public EntityDeletedInTrans(Long id, Long txId, Long version, String code, Map<String, Object> context) {
        // The five-argument form leaves data null, for deletes whose last values are not known.
        this(id, txId, version, code, null, context);
    }

    public EntityDeletedInTrans(Long id, Long txId, Long version, String code, Map<String, Object> data, Map<String, Object> context) {
        super(code, id, txId, version, context);
        this.data = data;
    }

    @Override
    public String getType() {
        // Must stay an EventType name, since the engine's expand asks for it by that name.
        return EventType.ENTITY_DELETE.name();
    }

    public Map<String, Object> getData() {
        return data;
    }
}
