/*
 * Holds one field's id, name, type, config and dictionary id, set by the constructor and never
 * reassigned. The config object itself is mutable and config() returns that same instance, so
 * changes made through it show up in this field; clone() gives a field with its own config. There
 * is no equals override, so two fields compare by identity.
 */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * A plain field.
 */
public class EntityField implements IEntityField {

    private final long id;

    private final String name;

    private final FieldType type;

    private final FieldConfig config;

    private final String dictId;

    /**
     * A field with the default config and no dictionary.
     */
    public EntityField(long id, String name, FieldType type) {
        this(id, name, type, null, null);
    }

    /**
     * A field with the given config (null gives the default one) and dictionary id (null gives "").
     */
    public EntityField(long id, String name, FieldType type, FieldConfig config, String dictId) {
        this.id = id;
        this.name = name;
        this.type = type;
        // Defaulting here is what lets IEntityField promise a non-null config; each field made
        // with the three-argument constructor gets its own fresh FieldConfig.
        this.config = config == null ? new FieldConfig() : config;
        this.dictId = dictId == null ? "" : dictId;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public FieldType type() {
        return type;
    }

    @Override
    public FieldConfig config() {
        return config;
    }

    @Override
    public String dictId() {
        return dictId;
    }

    @Override
    public EntityField clone() {
        return new EntityField(id, name, type, config.copy(), dictId);
    }

    @Override
    public String toString() {
        return "EntityField{" + "id=" + id + ", name='" + name + '\'' + ", type=" + type + '}';
    }
}
