/*
 * Deprecated contract that joins ordering against FieldOperationHandler instances with a
 * three-argument function from a field, a value and an OperationType to an Object; it declares no
 * members of its own.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.legacy.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.FieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.TriFunction;

@Deprecated
public interface ResultSideOperationHandler extends Comparable<FieldOperationHandler>, TriFunction<IEntityField, Object, OperationType, Object> {
}
