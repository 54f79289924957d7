/*
 * Holds an entity class as an immutable snapshot built by the nested Builder: the constructor
 * copies the builder's field, relation and child lists into new unmodifiable lists, so later
 * changes to the builder or to the collections passed to it do not reach a built class. The father
 * and the child classes are kept as references, not copied. Equality and hash code use only id,
 * code and profile, so two classes with different fields or relations but the same three values
 * are equal.
 */
package com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * An entity class, built with {@link Builder}. Two classes are equal when id, code and profile are.
 */
public class EntityClass implements IEntityClass {

    private final long id;

    private final String code;

    private final String name;

    private final int type;

    private final String profile;

    private final List<IEntityField> fields;

    private final List<Relation> relations;

    private final IEntityClass father;

    private final List<IEntityClass> children;

    private EntityClass(Builder builder) {
        this.id = builder.id;
        this.code = builder.code;
        this.name = builder.name;
        this.type = builder.type;
        this.profile = builder.profile;
        // Copying here rather than in the getters means fields() returns the same unmodifiable
        // list on every call, and adding to it throws UnsupportedOperationException.
        this.fields = Collections.unmodifiableList(new ArrayList<>(builder.fields));
        this.relations = Collections.unmodifiableList(new ArrayList<>(builder.relations));
        this.father = builder.father;
        this.children = Collections.unmodifiableList(new ArrayList<>(builder.children));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public String code() {
        return code;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String profile() {
        return profile;
    }

    @Override
    public List<IEntityField> fields() {
        return fields;
    }

    @Override
    public Optional<IEntityField> field(String name) {
        // Searches only this class's own fields, in list order, and returns the first whose name
        // matches; Objects.equals lets a null name match a field whose name is null. Parent fields
        // are not searched; IEntityClassReader.columns() walks those.
        return fields.stream().filter(x -> Objects.equals(x.name(), name)).findFirst();
    }

    @Override
    public List<Relation> relations() {
        return relations;
    }

    @Override
    public IEntityClass extendEntityClass() {
        return father;
    }

    @Override
    public List<IEntityClass> childEntityClasses() {
        return children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() rather than instanceof means an instance of a subclass is never equal to an
        // EntityClass, even with the same id, code and profile.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EntityClass that = (EntityClass) o;
        return id == that.id && Objects.equals(code, that.code) && Objects.equals(profile, that.profile);
    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals(), so equal classes share a hash code.
        return Objects.hash(id, code, profile);
    }

    @Override
    public String toString() {
        return "EntityClass{" + "id=" + id + ", code='" + code + '\'' + ", profile='" + profile + '\'' + '}';
    }

    /**
     * Builder of EntityClass. Defaults: type 0, profile "", no fields, relations, father or children.
     */
    public static class Builder {

        private long id;

        private String code;

        private String name;

        private int type = 0;

        /**
         * The empty default is the base profile, the one Example asks for with loadByCode("order",
         * "").
         */
        private String profile = "";

        private List<IEntityField> fields = new ArrayList<>();

        private List<Relation> relations = new ArrayList<>();

        private IEntityClass father;

        private List<IEntityClass> children = new ArrayList<>();

        public Builder() {
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * The class's own fields.
         */
        public Builder fields(Collection<? extends IEntityField> fields) {
            // Takes a copy of the collection, so a null collection throws NullPointerException;
            // build() copies again, so one builder can make several classes whose lists do not
            // affect each other.
            this.fields = new ArrayList<>(fields);
            return this;
        }

        /**
         * The class's own relations.
         */
        public Builder relations(Collection<Relation> relations) {
            this.relations = new ArrayList<>(relations);
            return this;
        }

        /**
         * The parent class (extendEntityClass()).
         */
        public Builder father(IEntityClass father) {
            // Setting the father does not add this class to the father's children; each side is
            // set on its own.
            this.father = father;
            return this;
        }

        /**
         * The direct children (childEntityClasses()).
         */
        public Builder children(Collection<? extends IEntityClass> children) {
            this.children = new ArrayList<>(children);
            return this;
        }

        public EntityClass build() {
            return new EntityClass(this);
        }
    }
}
