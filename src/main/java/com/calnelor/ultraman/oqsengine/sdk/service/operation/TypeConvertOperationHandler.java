/*
 * Turns field values into strings for create and update, choosing the form from the value's class
 * and the field's FieldType. BigDecimal becomes exact long text or plain decimal text,
 * LocalDateTime becomes the long from DateTimeValue on DATETIME fields, and enum strings are
 * mapped to their dictionary value through DictService. getOrder returns the lowest possible int.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.values.DateTimeValue;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.service.DictService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TypeConvertOperationHandler implements FieldOperationHandler {

    private final DictService dictService;

    public TypeConvertOperationHandler(DictService dictService) {
        this.dictService = dictService;
    }

    @Override
    public boolean require(IEntityField field, Object obj) {
        // Any non-null value is accepted, whatever the field type.
        return obj != null;
    }

    /**
     * 创建
     *
     * @param field 字段
     * @param o     值
     * @return 处理后的值
     */
    @Override
    public Object onCreate(IEntityField field, Object o) {
        return convertToString(field, o);
    }

    /**
     * 更新
     *
     * @param field 字段
     * @param o     值
     * @return 处理后的值
     */
    @Override
    public Object onUpdate(IEntityField field, Object o) {
        // The EmptyValue marker is passed through by identity so it is not replaced by its
        // toString text.
        if (o != null && o == EmptyValue.emptyValue) {
            return o;
        }
        return convertToString(field, o);
    }

    private String convertToString(IEntityField field, Object o) {

        FieldType fieldType = field.type();

        if (o instanceof BigDecimal) {
            if (fieldType == FieldType.LONG) {
                // longValueExact throws ArithmeticException on a fraction or overflow: 12.0 gives
                // "12", 12.5 throws.
                return Long.toString(((BigDecimal) o).longValueExact());
            }
            // toPlainString avoids exponent form: a BigDecimal of 1E+3 gives "1000".
            return ((BigDecimal) o).toPlainString();
        } else if (o instanceof LocalDateTime) {
            if (fieldType == FieldType.DATETIME) {
                return Long.toString(new DateTimeValue(null, (LocalDateTime) o).valueToLong());
            }
            return o.toString();
        } else if (o instanceof String) {
            if (fieldType == FieldType.ENUM) {
                String dictId = field.dictId();
                // Enum fields without a dictionary id fall through to the plain string.
                if (StringUtils.isNotEmpty(dictId)) {
                    List<DictItem> dictItems = dictService.findDictItems(dictId, null);
                    // A string may name an item by its text or by its value; the first item in the
                    // list that matches either wins.
                    Optional<DictItem> first = dictItems.stream().filter(x -> x.getText().equals(o) || x.getValue().equals(o)).findFirst();

                    // With an item of text "Yes" and value "1", both "Yes" and "1" give "1", while
                    // "Maybe" matches nothing and is returned as is.
                    return first.map(x -> x.getValue()).orElse((String) o);
                }
            }
            return o.toString();
        } else {
            return o.toString();
        }
    }

    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String name() {
        return "typedresult";
    }
}
