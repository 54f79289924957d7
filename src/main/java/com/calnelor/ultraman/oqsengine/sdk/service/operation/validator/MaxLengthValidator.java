/*
 * Rejects values whose converted string is longer than the field's configured maximum, and only
 * during CREATE and REPLACE operations. isExceed reports the outcome as an Either: right(false)
 * when there is nothing to check or the length fits, and left holding the actual length and the
 * limit when it is exceeded. validate turns right into a valid result and left into a message
 * carrying both numbers, passed to inValidate with the held config.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.utils.ConvertHelper;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;
import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 长度最大化验证
 */
public class MaxLengthValidator implements FieldValidator<Object> {

    private Logger logger = LoggerFactory.getLogger(MaxLengthValidator.class);

    private ValidatorConfig config;

    @Deprecated
    public MaxLengthValidator() {
        this.config = null;
    }

    public MaxLengthValidator(ValidatorConfig config) {
        this.config = config;
    }

    /**
     * The right side never holds true; only left signals a failure.
     */
    private Either<Tuple2<Long, Long>, Boolean> isExceed(IEntityField field, Object object) {
        if (null == object) {
            return Either.right(false);
        }
        if (null == field.config()) {
            return Either.right(false);
        }
        long limit = field.config().getMax();

        // A negative maximum turns the check off; with a maximum of 0 only an empty string passes.
        if (limit < 0) {
            return Either.right(false);
        }

        String v = ConvertHelper.convert(object);

        // Length counts UTF-16 chars of the converted string: "abcdef" with a maximum of 5 gives
        // left(6, 5).
        return v.length() > limit ? Either.left(Tuple.of(Long.valueOf(v.length()), limit)) :
            Either.right(false);
    }

    @Override
    public String name() {
        return "maxlength";
    }

    @Override
    public Validation<String, Object> validate(IEntityField field, Object value, OperationType phase) {

        // Every other operation type passes unchecked.
        if (phase != OperationType.REPLACE && phase != OperationType.CREATE) {
            return Validation.valid(value);
        }

        return isExceed(field, value)
            .map(x -> Validation.<String, Object>valid(value))
            .getOrElseGet(x -> {
                String errorMsg = String.format("[校验失败] 字段[%s]超长,实际长度[%s],配置最大长度[%s]",
                    field.name(), x._1(), x._2());

                return inValidate(value, config, errorMsg);
            });
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
