package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.Map;

/**
 * What the multi create, update and delete notices carry: the entity class code, the rows and
 * the context.
 *
 * @param <T> the rows' type
 */
public abstract class EntityMultiEvent<T> {

    private final String code;

    private final T data;

    private final Map<String, Object> context;

    /**
     * Stores the code, rows and context as passed, without copying them; each subclass fixes T to
     * the row shape of its operation.
     */
    protected EntityMultiEvent(String code, T data, Map<String, Object> context) {
        this.code = code;
        this.data = data;
        this.context = context;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
