package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * Replaces a written value of the form {@code #{key}} with the value of that key in the current
 * context, for example "#{tenantId}" with the caller's tenant id. A key the context does not hold
 * leaves the value as written.
 */
public class SimpleExpressionFieldOperationHandler implements FieldOperationHandler {

    private final ContextService contextService;

    public SimpleExpressionFieldOperationHandler(ContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    public String name() {
        return "simple-expression";
    }

    @Override
    public boolean require(IEntityField field, Object obj) {
        // Only a value that is an expression as a whole counts: "a#{b}" is left as written.
        return obj instanceof String && obj.toString().startsWith("#{") && obj.toString().endsWith("}");
    }

    @Override
    public Object onCreate(IEntityField field, Object o) {
        return resolve(o);
    }

    /**
     * Covers both UPDATE and REPLACE. Read values and query conditions are not resolved, because
     * onResult keeps its default and there is no onQuery.
     */
    @Override
    public Object onUpdate(IEntityField field, Object o) {
        return resolve(o);
    }

    /**
     * The key inside the expression: "#{tenantId}" gives "tenantId".
     */
    String getKey(String obj) {
        return obj.substring(2, obj.length() - 1);
    }

    private Object resolve(Object o) {
        // The context is read on every call, so the value follows the current caller. A key mapped
        // to null also leaves the expression as written.
        Object value = contextService.getAll().get(getKey(o.toString()));
        return value == null ? o : value;
    }
}
