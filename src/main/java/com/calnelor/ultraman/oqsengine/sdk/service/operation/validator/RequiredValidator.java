/*
 * Rejects missing values for fields whose config marks them required and not system, during CREATE
 * and REPLACE only. A value is missing when it is null or is the shared EmptyValue marker,
 * compared by identity, so empty strings are accepted. Other operation types and fields without
 * config always pass.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 必填验证
 */
public class RequiredValidator implements FieldValidator<Object> {

    private Logger logger = LoggerFactory.getLogger(RequiredValidator.class);

    private ValidatorConfig config;

    @Deprecated
    public RequiredValidator() {
        this.config = null;
    }

    public RequiredValidator(ValidatorConfig config) {
        this.config = config;
    }

    /**
     * Fields without config are never required, and system fields are exempt even when marked
     * required.
     */
    private boolean isRequired(IEntityField field) {
        if (null == field.config()) {
            return false;
        }

        return field.config().isRequired() && !field.config().isSystem();
    }

    @Override
    public String name() {
        return "required";
    }

    @Override
    public Validation<String, Object> validate(IEntityField field, Object value, OperationType phase) {

        // Other operation types skip the check.
        if (phase != OperationType.REPLACE && phase != OperationType.CREATE) {
            return Validation.valid(value);
        }

        return isRequired(field) && (value == null || value == EmptyValue.emptyValue) ?
            inValidate(value, config, String.format("[校验失败] 字段[%s]必填", field.name())) :
            Validation.valid(value);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
