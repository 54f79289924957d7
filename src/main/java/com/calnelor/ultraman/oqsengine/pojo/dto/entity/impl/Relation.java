/*
 * Keeps a relation's five values, set once in the constructor and never changed; the relation type
 * is stored as given, with no check against the known names. For example, Relation(3000,
 * "customer", "manytoone", 200, 100) is owned by class 200 and points at class 100. There is no
 * equals override, so relations compare by identity.
 */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

/**
 * A relation named name, owned by class relOwnerClassId and pointing at class entityClassId.
 * relationType is one of the FieldLikeRelationType names.
 */
public class Relation {

    private final long id;

    private final String name;

    private final String relationType;

    private final long relOwnerClassId;

    private final long entityClassId;

    public Relation(long id, String name, String relationType, long relOwnerClassId, long entityClassId) {
        this.id = id;
        this.name = name;
        this.relationType = relationType;
        this.relOwnerClassId = relOwnerClassId;
        this.entityClassId = entityClassId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRelationType() {
        return relationType;
    }

    public long getRelOwnerClassId() {
        return relOwnerClassId;
    }

    public long getEntityClassId() {
        return entityClassId;
    }

    @Override
    public String toString() {
        return "Relation{" + "id=" + id + ", name='" + name + '\'' + ", relationType='" + relationType + '\''
            + ", relOwnerClassId=" + relOwnerClassId + ", entityClassId=" + entityClassId + '}';
    }
}
