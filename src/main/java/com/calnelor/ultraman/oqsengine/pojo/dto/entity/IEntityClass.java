package com.calnelor.ultraman.oqsengine.pojo.dto.entity;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;

import java.util.List;
import java.util.Optional;

/**
 * An entity class: its own fields and relations, its parent and its children.
 */
public interface IEntityClass {

    /**
     * The id goes out as the class id and as the father id of subclasses, where 0 means no father.
     */
    long id();

    String code();

    /**
     * May be null. The builder has no default for it.
     */
    String name();

    /**
     * The kind of the class; 0 is a plain class.
     */
    int getType();

    /**
     * The profile the class belongs to; "" is the base one.
     */
    String profile();

    /**
     * The class's own fields (not the parents').
     */
    List<IEntityField> fields();

    /**
     * Looks a field up by name among the class's own fields.
     */
    Optional<IEntityField> field(String name);

    /**
     * The class's own relations.
     */
    List<Relation> relations();

    /**
     * The parent class, null at the root.
     */
    IEntityClass extendEntityClass();

    /**
     * The direct children.
     */
    List<IEntityClass> childEntityClasses();
}
