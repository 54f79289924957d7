/*
 * Checks that a value for an ENUM field matches an item of the field's dictionary, comparing its
 * string form with each item's value or text. For fields configured as splittable with a non-empty
 * delimiter, the string is split and every term must match one item; otherwise the whole string
 * must match one item. Null, the shared EmptyValue marker, empty strings and the text "null" in
 * any case pass without a dictionary lookup, as do values of non-ENUM fields. Failures build a
 * message and pass it to inValidate with the held ValidatorConfig.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.validator;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.service.DictService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import io.vavr.control.Validation;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnumValueValidator implements ConsistFieldValidator<Object> {

    private Logger logger = LoggerFactory.getLogger(EnumValueValidator.class);

    private ValidatorConfig config;

    private DictService dictService;

    @Deprecated
    public EnumValueValidator() {
        this.config = null;
    }

    public EnumValueValidator(ValidatorConfig config, DictService dictService) {
        this.config = config;
        this.dictService = dictService;
    }

    @Override
    public Validation<String, Object> validate(IEntityField field, Object value) {
        // Null values and fields of any other type fall through to the valid result at the end.
        if (value != null && field.type().equals(FieldType.ENUM)) {
            // Lowercasing with the root locale makes "NULL" and "Null" count as absent on every
            // default locale; the EmptyValue check is by identity.
            if (value != EmptyValue.emptyValue && !"null".equals(value.toString().toLowerCase(Locale.ROOT))
                && !StringUtils.isEmpty(value.toString())) {
                // The items are fetched once per call and reused for every term below.
                List<DictItem> dictItems = dictService.findDictItems(field.dictId(), null);

                if (field.config() != null && field.config().isSplittable() && !StringUtils.isEmpty(field.config().getDelimiter())) {
                    String values = value.toString();
                    // The delimiter is matched literally; trailing empty terms are dropped.
                    String[] terms = values.split(Pattern.quote(field.config().getDelimiter()));

                    // Matching is exact and case-sensitive: with items valued A and C, "A,B" fails
                    // on B. A leading delimiter yields an empty first term that must itself match,
                    // while a value made only of delimiters splits to no terms and passes.
                    return Stream.of(terms).allMatch(term -> dictItems.stream()
                        .anyMatch(dictItem -> dictItem.getValue().equals(term) || dictItem.getText().equals(term)))
                        ? Validation.valid(value) : inValidate(value, config,
                        String.format("[校验失败] 字段[%s]的值[%s]包含了无效的枚举值",
                            field.name(), value));
                }

                // Without splitting, "A,B" only passes if some item's value or text is literally
                // "A,B".
                return dictItems
                    .stream()
                    .anyMatch(dictItem -> dictItem.getValue().equals(value.toString())
                        || dictItem.getText().equals(value.toString()))
                    ? Validation.valid(value)
                    : inValidate(value, config, String.format("[校验失败] 字段[%s]的值[%s]不是有效的枚举值", field.name(), value));
            } else {
                return Validation.valid(value);
            }
        }

        return Validation.valid(value);
    }

    @Override
    public String name() {
        return "enum";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
