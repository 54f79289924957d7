package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

/**
 * Relation kinds; the name is compared ignoring case with Relation.getRelationType().
 */
public enum FieldLikeRelationType {

    ONE2MANY("onetomany"),

    /**
     * Relation stores this text ("manytoone"), not the constant.
     */
    MANY2ONE("manytoone"),

    ONE2ONE("onetoone");

    private final String name;

    FieldLikeRelationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
