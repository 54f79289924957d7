/*
 * Clears zero identifiers on fields named id: on create, the string "0" or the Integer 0 becomes
 * null and any other value passes through, while update returns null for every value.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

public class RemoveZeroOperationHandler implements FieldOperationHandler {
    @Override
    public String name() {
        return "zero_id_remover";
    }

    @Override
    public boolean require(IEntityField field, Object obj) {
        // The value is ignored; only fields flagged as identifiers and named "id" in any letter
        // case qualify.
        return field.config().isIdentifie() && "id".equalsIgnoreCase(field.name());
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
        if (o instanceof String && "0".equalsIgnoreCase(o.toString())) {
            return null;
        }
        // A Long or BigDecimal zero is not an Integer and is returned unchanged.
        if (o instanceof Integer && ((Integer) o) == 0) {
            return null;
        }

        return o;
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
        // On update every value of a matching id field is dropped, whatever it is.
        return null;
    }
}
