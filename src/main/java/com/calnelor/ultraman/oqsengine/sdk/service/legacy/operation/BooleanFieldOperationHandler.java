/*
 * Declares boolean fields as its target by returning FieldType.BOOLEAN from acceptType, the only
 * method it defines on top of TypedResult.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.legacy.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.TypedResult;

@Deprecated
public class BooleanFieldOperationHandler implements TypedResult {
    @Override
    public FieldType acceptType() {
        return FieldType.BOOLEAN;
    }
}
