package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

/**
 * A field of an entity class.
 */
public interface IEntityField {

    /**
     * The id goes out as the field id of FieldUp and ValueUp.
     */
    long id();

    String name();

    FieldType type();

    /**
     * The field config, never null.
     */
    FieldConfig config();

    /**
     * The dictionary id of an ENUM field; may be empty.
     */
    String dictId();

    /**
     * A copy with its own config, so changing the copy's config leaves this field as it is.
     */
    IEntityField clone();
}
