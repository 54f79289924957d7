/*
 * Checks that a value's string form can be parsed as the field's declared type, using
 * FieldType.canParseFrom. Null and the shared EmptyValue marker pass unchecked. Fields configured
 * as splittable with a non-empty delimiter are checked term by term; all others are checked whole
 * through checkType. Failures build a message naming the field, its type and the value, and pass
 * it to inValidate with the held config.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;

import io.vavr.control.Validation;

import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类型检查
 */
public class TypeCheckValidator implements ConsistFieldValidator<Object> {

    private Logger logger = LoggerFactory.getLogger(TypeCheckValidator.class);

    private ValidatorConfig config;

    @Deprecated
    public TypeCheckValidator() {
        this.config = null;
    }

    public TypeCheckValidator(ValidatorConfig config) {
        this.config = config;
    }

    @Override
    public Validation<String, Object> validate(IEntityField field, Object value) {
        // Null skips all checks and reaches the valid result at the end.
        if (value != null) {
            // Identity comparison with the shared marker, so the marker is never parsed.
            if (value == EmptyValue.emptyValue) {
                return Validation.valid(value);
            }

            // For splittable fields each term is parsed on its own. For example, "1,2" with
            // delimiter "," checks "1" and "2". The delimiter is matched literally.
            if (field.config() != null && field.config().isSplittable() && !StringUtils.isEmpty(field.config().getDelimiter())) {
                String values = value.toString();
                // Trailing empty terms are dropped: "1,2," checks only "1" and "2", while ",1"
                // also checks an empty leading term.
                String[] terms = values.split(Pattern.quote(field.config().getDelimiter()));

                // allMatch stops at the first term that cannot be parsed; a value made only of
                // delimiters, such as ",", splits to no terms and passes.
                return Stream.of(terms).allMatch((field.type()::canParseFrom))
                    ? Validation.valid(value) : inValidate(value, config, String.format("[校验失败] 字段[%s]是[%s]类型,和值[%s]不兼容",
                    field.name(), field.type(), value));
            }

            return checkType(field.type(), value) ?
                Validation.valid(value) :
                inValidate(value, config, String.format("[校验失败] 字段[%s]是[%s]类型,和值[%s]不兼容",
                    field.name(), field.type(), value));
        }
        return Validation.valid(value);
    }

    private boolean checkType(FieldType source, Object input) {
        // Parsing works on toString, so the Integer 12 is checked as the text "12".
        return source.canParseFrom(input.toString());
    }

    @Override
    public String name() {
        return "typed";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
