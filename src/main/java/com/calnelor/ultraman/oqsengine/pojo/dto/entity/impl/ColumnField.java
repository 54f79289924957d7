package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * A field seen under a column name (for example "_rel.code" for a related field), remembering the
 * field and the class it comes from. Id, type, config and dictionary are the origin field's.
 */
public class ColumnField implements IEntityField {

    private final String name;

    private final IEntityField origin;

    private final IEntityClass originEntityClass;

    /**
     * Every getter except name() delegates to origin, so origin must not be null.
     */
    public ColumnField(String name, IEntityField origin, IEntityClass originEntityClass) {
        this.name = name;
        this.origin = origin;
        this.originEntityClass = originEntityClass;
    }

    @Override
    public long id() {
        return origin.id();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public FieldType type() {
        return origin.type();
    }

    @Override
    public FieldConfig config() {
        // This is the origin's own config object. Changing it changes the origin field, unless the
        // column is cloned first.
        return origin.config();
    }

    @Override
    public String dictId() {
        return origin.dictId();
    }

    public IEntityField originField() {
        return origin;
    }

    /**
     * Returns the same object as originField().
     */
    public IEntityField getOriginObject() {
        return origin;
    }

    public IEntityClass originEntityClass() {
        return originEntityClass;
    }

    /**
     * The copy wraps a copy of the origin field, so it has its own config.
     */
    @Override
    public ColumnField clone() {
        // The origin class is shared, not copied.
        return new ColumnField(name, origin.clone(), originEntityClass);
    }

    @Override
    public String toString() {
        return "ColumnField{" + "name='" + name + '\'' + ", origin=" + origin + '}';
    }
}
