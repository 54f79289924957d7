package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

import io.vavr.control.Validation;

import org.slf4j.Logger;

/**
 * Checks one field value in one phase. Valid values come back unchanged; an invalid one gives
 * the message of the failure.
 */
public interface FieldValidator<T> {

    Validation<String, T> validate(IEntityField field, T obj, OperationType phase);

    String name();

    Logger getLogger();

    /**
     * The result for a value that failed the check: invalid(message) when there is no config or
     * the config fails on invalid values; otherwise the message is logged and the value is valid.
     */
    default Validation<String, T> inValidate(T value, ValidatorConfig config, String message) {
        // A null config is strict: without settings, every failure is rejected.
        if (config == null || config.isFailOnInvalid()) {
            return Validation.invalid(message);
        }
        // In lenient mode the message is only logged at warn level, and the original value is kept
        // as valid.
        getLogger().warn("{}", message);
        return Validation.valid(value);
    }
}
