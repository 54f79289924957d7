package com.calnelor.ultraman.oqsengine.pojo.converter;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldUp;
import com.calnelor.ultraman.oqsengine.sdk.RelationUp;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;

import io.vavr.Tuple2;

import java.util.List;

/**
 * Turns entity classes, fields and values into the engine's messages.
 */
public final class IEntityClassHelper {

    private IEntityClassHelper() {
    }

    /**
     * The class with no object (objId 0) and no values.
     */
    public static EntityUp toEntityUp(IEntityClass entityClass) {
        // No values are added, and the object id goes out as 0.
        return toEntityUp(entityClass, null, null);
    }

    /**
     * The class with the object id (null gives 0) and no values.
     */
    public static EntityUp toEntityUp(IEntityClass entityClass, Long objId) {
        return toEntityUp(entityClass, objId, null);
    }

    /**
     * The class (id, code, father, own fields, own relations, its ancestors nearest first) with the
     * object id (null gives 0) and a ValueUp for each tuple whose value is not null; EmptyValue is
     * sent as its marker "$NULL$".
     */
    public static EntityUp toEntityUp(IEntityClass entityClass, Long objId, List<Tuple2<IEntityField, Object>> values) {
        EntityUp.Builder builder = toClassBuilder(entityClass);

        // Each ancestor carries only its own fields and relations, so every field keeps the id of
        // the class that declares it.
        IEntityClass ancestor = entityClass.extendEntityClass();
        while (ancestor != null) {
            builder.addEntityClasses(toClassBuilder(ancestor).build());
            ancestor = ancestor.extendEntityClass();
        }

        // 0 means "no object", the same as the class-only forms.
        builder.setObjId(objId == null ? 0L : objId);

        if (values != null) {
            for (Tuple2<IEntityField, Object> value : values) {
                // A null value is left out rather than sent. A caller that wants to clear a field
                // passes EmptyValue instead.
                if (value._2() != null) {
                    IEntityField field = value._1();
                    builder.addValues(ValueUp.newBuilder()
                        .setFieldId(field.id())
                        .setFieldType(field.type().getType())
                        .setName(field.name())
                        .setValue(value._2() == EmptyValue.emptyValue ? EmptyValue.emptyValue.toString() : value._2().toString())
                        .build());
                }
            }
        }
        return builder.build();
    }

    /**
     * The builder of toEntityUp(sub, objId), or of toEntityUp(entityClass, objId) when sub is null.
     */
    public static EntityUp.Builder toEntityUpBuilder(IEntityClass entityClass, Long objId, IEntityClass sub) {
        // When sub is given, entityClass is not used at all.
        return toEntityUp(sub != null ? sub : entityClass, objId).toBuilder();
    }

    /**
     * The field as FieldUp (id, code = name, type code, identifier flag); the owner class is left to
     * the caller.
     */
    public static FieldUp toFieldUp(IEntityField field) {
        // No owner class id is set here. toClassBuilder sets it per class.
        return FieldUp.newBuilder()
            .setId(field.id())
            .setCode(field.name())
            .setFieldType(field.type().getType())
            .setIdentifier(field.config().isIdentifie())
            .build();
    }

    private static RelationUp toRelationUp(Relation relation) {
        return RelationUp.newBuilder()
            .setId(relation.getId())
            .setName(relation.getName())
            .setRelationType(relation.getRelationType())
            .setRelOwnerClassId(relation.getRelOwnerClassId())
            .setEntityClassId(relation.getEntityClassId())
            .build();
    }

    /**
     * id, code, father, own fields (owned by this class) and own relations.
     */
    private static EntityUp.Builder toClassBuilder(IEntityClass entityClass) {
        // Father 0 marks a root class.
        EntityUp.Builder builder = EntityUp.newBuilder()
            .setId(entityClass.id())
            .setCode(entityClass.code())
            .setFather(entityClass.extendEntityClass() == null ? 0L : entityClass.extendEntityClass().id());
        for (IEntityField field : entityClass.fields()) {
            // The owner is the class being built, so ancestor fields sent through their own
            // builder keep the ancestor's id.
            builder.addFields(toFieldUp(field).toBuilder().setOwnerClassId(entityClass.id()).build());
        }
        for (Relation relation : entityClass.relations()) {
            builder.addRelation(toRelationUp(relation));
        }
        return builder;
    }
}
