package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import java.util.Collections;
import java.util.Map;

/**
 * What a query is evaluated against: the caller's context map and the described entity class.
 */
public class ExpContext {

    /**
     * Defaults to an immutable empty map, so getContext is non-null unless withContext was given
     * null.
     */
    private Map<String, Object> context = Collections.emptyMap();

    private IEntityClassGroup schema;

    /**
     * Keeps the given map itself, not a copy, so later changes to it show here.
     */
    public ExpContext withContext(Map<String, Object> context) {
        this.context = context;
        return this;
    }

    public ExpContext setSchema(IEntityClassGroup schema) {
        this.schema = schema;
        return this;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public IEntityClassGroup getSchema() {
        return schema;
    }
}
