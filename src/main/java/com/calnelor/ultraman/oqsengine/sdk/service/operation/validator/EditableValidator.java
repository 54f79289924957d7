/*
 * Rejects a non-null value for a read-only field during create or replace. Every other phase, and
 * a null value, passes unchanged as valid.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc :  ON IEntity OP
 * Replace
 * Create
 */
public class EditableValidator implements FieldValidator<Object> {


    private ValidatorConfig config;

    @Deprecated
    public EditableValidator() {
        this.config = null;
    }

    public EditableValidator(ValidatorConfig config) {
        this.config = config;
    }

    private Logger logger = LoggerFactory.getLogger(EditableValidator.class);

    /**
     * A field with no config, or a system field, is never read-only. Only a configured field that
     * is non-editable and non-system counts as read-only.
     */
    private boolean isReadOnly(IEntityField field) {
        return field.config() != null && !field.config().isEditable() && !field.config().isSystem();
    }

    @Override
    public String name() {
        return "editable";
    }

    @Override
    public Validation<String, Object> validate(IEntityField field, Object obj, OperationType phase) {

        // UPDATE is not in this branch, so a read-only field passes on update. For example, a
        // non-editable, non-system field given "x" on CREATE fails with "ReadOnly Field <name>
        // cannot be set value", but the same value on UPDATE is valid.
        if (phase == OperationType.REPLACE || phase == OperationType.CREATE) {
            // Null is accepted even for a read-only field, because only an attempt to set a value
            // is rejected.
            return isReadOnly(field) && (obj != null) ? Validation.invalid("ReadOnly Field " + field.name() + " cannot be set value") : Validation.valid(obj);
        } else {
            return Validation.valid(obj);
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
