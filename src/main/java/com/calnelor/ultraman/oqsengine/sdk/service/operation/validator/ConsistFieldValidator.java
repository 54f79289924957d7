/*
 * Lets a validator ignore the operation phase. Implementers supply only the two-argument validate,
 * which runs for the create, update, replace and query phases. Any other phase passes the value
 * through as valid.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

import io.vavr.control.Validation;

public interface ConsistFieldValidator<T> extends FieldValidator<T> {

    @Override
    default Validation<String, T> validate(IEntityField field, T obj, OperationType phase) {
        if (phase == OperationType.CREATE || phase == OperationType.UPDATE
                || phase == OperationType.REPLACE || phase == OperationType.QUERY) {
            return validate(field, obj);
        } else {
            return Validation.valid(obj);
        }
    }

    /**
     * Phase-independent check that the three-argument default calls.
     */
    Validation<String, T> validate(IEntityField field, T obj);
}
