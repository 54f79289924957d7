package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * Post-commit notice about one entity: the entity class code, the entity id, whether it came
 * from a multi operation and the context of the call.
 */
public abstract class EntityEvent {

    private final String code;

    private final Long id;

    private final boolean inMulti;

    private final Map<String, Object> context;

    /**
     * Fields are set once and never reassigned; the context map is kept as passed, not copied, so
     * later changes by the caller show through.
     */
    protected EntityEvent(String code, Long id, boolean inMulti, Map<String, Object> context) {
        this.code = code;
        this.id = id;
        this.inMulti = inMulti;
        this.context = context;
    }

    public String getCode() {
        return code;
    }

    public Long getId() {
        return id;
    }

    public boolean isInMulti() {
        return inMulti;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
