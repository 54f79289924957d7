/*
 * Marks boolean fields as its target by returning FieldType.BOOLEAN from TypedResult's acceptType.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;

public class BooleanFieldOperationHandler implements TypedResult {
    @Override
    public FieldType acceptType() {
        return FieldType.BOOLEAN;
    }
}
