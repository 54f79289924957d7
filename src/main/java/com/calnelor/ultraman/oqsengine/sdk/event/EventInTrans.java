package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * In-transaction notice about one entity, published at once: the entity class code, entity id,
 * transaction id (0 outside a transaction) and the entity version within it.
 */
public abstract class EventInTrans {

    private final String code;

    private final Long id;

    /**
     * Boxed Long, so it may be null as well as 0; compare it with equals, not ==.
     */
    private final Long txId;

    private final Long version;

    private final Map<String, Object> context;

    /**
     * Every value is stored as passed; none is checked or copied, so a null id or txId reaches the
     * getters unchanged.
     */
    protected EventInTrans(String code, Long id, Long txId, Long version, Map<String, Object> context) {
        this.code = code;
        this.id = id;
        this.txId = txId;
        this.version = version;
        this.context = context;
    }

    /**
     * The EventType name of the notice, as the engine's expand asks for it.
     */
    public abstract String getType();

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public Long getTxId() {
        return txId;
    }

    public Long getVersion() {
        return version;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
