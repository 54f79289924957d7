package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.math.BigDecimal;

/**
 * Handles the fields of one type: values read back from the engine (phase RESULT) are turned from
 * their stored string into the typed value. Writes pass unchanged. Implementors only name the type.
 */
public interface TypedResult extends FieldOperationHandler {

    FieldType acceptType();

    @Override
    default String name() {
        return "typed_" + acceptType().getType();
    }

    @Override
    default boolean require(IEntityField field, Object obj) {
        // Matches on the field's declared type alone, so null values and values that are not
        // strings also reach onResult.
        return field.type() == acceptType();
    }

    @Override
    default Object onCreate(IEntityField field, Object o) {
        return o;
    }

    @Override
    default Object onUpdate(IEntityField field, Object o) {
        return o;
    }

    /**
     * Converts a stored string: BOOLEAN to Boolean, LONG and DATETIME (epoch millis) to Long,
     * DECIMAL to BigDecimal. Other types, non-strings and empty strings stay as they are.
     */
    @Override
    default Object onResult(IEntityField field, Object o) {
        // Empty strings are returned as they are instead of failing to parse.
        if (!(o instanceof String) || ((String) o).isEmpty()) {
            return o;
        }
        String value = (String) o;
        switch (acceptType()) {
            case BOOLEAN:
                // This gives true only for "true", ignoring case; any other text becomes false.
                return Boolean.valueOf(value);
            case LONG:
            case DATETIME:
                // A string that is not an integer, for example "12.5", throws
                // NumberFormatException here.
                return Long.valueOf(value);
            case DECIMAL:
                return new BigDecimal(value);
            default:
                return o;
        }
    }
}
