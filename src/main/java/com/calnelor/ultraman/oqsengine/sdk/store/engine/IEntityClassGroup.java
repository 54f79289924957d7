package com.calnelor.ultraman.oqsengine.sdk.store.engine;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.ColumnField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.GeneralRecord;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An entity class seen together with its parents (nearest first) and all its descendants, for one
 * profile: its fields, relations and columns, and the decoding of engine rows into records.
 * Columns of related classes ("_rel.field") are loaded through the engine on first use, never in
 * the constructor, because groups are built inside the engine's cache loader.
 */
public class IEntityClassGroup {

    private final IEntityClassEngine engine;

    private final IEntityClass entityClass;

    private final List<IEntityClass> parents;

    private final List<IEntityClass> children;

    private final String profile;

    /**
     * Own columns first, then the parents' ones.
     */
    private final List<ColumnField> mainColumns = new ArrayList<>();

    /**
     * Columns of all descendants.
     */
    private final List<ColumnField> childColumns = new ArrayList<>();

    /**
     * The columns a decoded row carries, one per name, and their names by field id.
     */
    private final Map<String, ColumnField> recordColumns = new LinkedHashMap<>();

    private final Map<Long, String> recordNameById = new HashMap<>();

    /**
     * Relation name -> "_rel.field" columns of the related class; null until first use.
     */
    private Map<String, List<ColumnField>> relatedColumns;

    public IEntityClassGroup(IEntityClassEngine engine, IEntityClass entityClass, List<IEntityClass> parents,
                             List<IEntityClass> children, String profile) {
        this.engine = engine;
        this.entityClass = entityClass;
        this.parents = parents;
        this.children = children;
        this.profile = profile;

        // Own fields are added first, so on a name clash with a parent the class's own column wins
        // in lookups and in recordColumns.
        for (IEntityClass owner : selfAndParents()) {
            for (IEntityField field : owner.fields()) {
                mainColumns.add(new ColumnField(field.name(), field, owner));
            }
        }
        // Descendant columns come after all main ones, so a name that is also defined in this
        // class or a parent resolves to the main column.
        for (IEntityClass child : children) {
            for (IEntityField field : child.fields()) {
                childColumns.add(new ColumnField(field.name(), field, child));
            }
        }
        List<ColumnField> columns = new ArrayList<>(mainColumns);
        columns.addAll(childColumns);
        for (ColumnField column : columns) {
            // putIfAbsent keeps the first column for each name and the first name for each field
            // id. Later duplicates are silently dropped.
            recordColumns.putIfAbsent(column.name(), column);
            recordNameById.putIfAbsent(column.id(), column.name());
        }
    }

    public IEntityClass getEntityClass() {
        return entityClass;
    }

    public Collection<IEntityClass> getFatherEntityClass() {
        return parents;
    }

    /**
     * The fields an entity of this class carries: its own and its parents'.
     */
    public Collection<IEntityField> getAllFields() {
        // Descendants' fields are left out here. A name defined in both this class and a parent
        // appears twice.
        List<IEntityField> fields = new ArrayList<>();
        for (IEntityClass owner : selfAndParents()) {
            fields.addAll(owner.fields());
        }
        return fields;
    }

    /**
     * The relations of this class and of its parents.
     */
    public Collection<Relation> getAllRelations() {
        List<Relation> relations = new ArrayList<>();
        for (IEntityClass owner : selfAndParents()) {
            relations.addAll(owner.relations());
        }
        return relations;
    }

    public Optional<Relation> relation(long relationId) {
        return getAllRelations().stream().filter(x -> x.getId() == relationId).findFirst();
    }

    /**
     * The class a relation (owned by this class or a parent) points at; the name ignores case.
     */
    public Optional<IEntityClass> relatedEntityClass(String relationName) {
        // Only relations owned by this class or a parent are considered. The first one whose
        // target loads wins, and it is loaded through the engine on every call.
        return ownedRelations().stream()
                .filter(x -> x.getName().equalsIgnoreCase(relationName))
                .map(x -> engine.load(String.valueOf(x.getEntityClassId()), profile))
                .filter(Optional::isPresent).map(Optional::get)
                .findFirst();
    }

    /**
     * A field of this class, its parents or its descendants, by name.
     */
    public Optional<IEntityField> field(String name) {
        // The search goes through this class, then the parents from nearest to farthest, then the
        // children; the first match wins.
        for (IEntityClass owner : allClasses()) {
            Optional<IEntityField> field = owner.field(name);
            if (field.isPresent()) {
                return field;
            }
        }
        return Optional.empty();
    }

    /**
     * A field of this class, its parents or its descendants, by id.
     */
    public Optional<IEntityField> field(Long id) {
        for (IEntityClass owner : allClasses()) {
            for (IEntityField field : owner.fields()) {
                // A null argument matches only a field whose id is null.
                if (Objects.equals(field.id(), id)) {
                    return Optional.of(field);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A column by its name: a field of the group ("code") or a related column ("_rel.code", the
     * relation name ignoring case).
     */
    public Optional<ColumnField> column(String name) {
        // Plain names are checked before any relation is touched, so looking up an ordinary field
        // never loads related classes.
        for (ColumnField column : mainColumns) {
            if (column.name().equals(name)) {
                return Optional.of(column);
            }
        }
        for (ColumnField column : childColumns) {
            if (column.name().equals(name)) {
                return Optional.of(column);
            }
        }

        Tuple2<String, String> related = PropertyHelper.extractRelated(name);
        // A null result means the name has no "_rel.field" form, so no related lookup is made.
        if (related != null) {
            for (Map.Entry<String, List<ColumnField>> entry : relatedColumns().entrySet()) {
                if (entry.getKey().equalsIgnoreCase(related._1())) {
                    // The name is rebuilt from the stored relation key. For example, "_REL.code"
                    // finds a column that was built as "_rel.code".
                    String columnName = PropertyHelper.generateRelatedFieldName(entry.getKey(), related._2());
                    // Only the first relation whose name matches, ignoring case, is searched; no
                    // match inside it gives an empty result.
                    return entry.getValue().stream().filter(x -> x.name().equals(columnName)).findFirst();
                }
            }
        }
        return Optional.empty();
    }

    /**
     * null gives the columns of this class and its parents ("*"); a relation name ("rel" or
     * "_rel") gives all columns of that relation; a column name gives that column; anything
     * else gives an empty list.
     */
    public List<ColumnField> columns(String code) {
        if (code == null) {
            // A copy, so callers may change the list. Descendant columns are left out.
            return new ArrayList<>(mainColumns);
        }

        // A name that is both a column and a relation gives the single column, not the relation's
        // columns.
        Optional<ColumnField> column = column(code);
        if (column.isPresent()) {
            List<ColumnField> result = new ArrayList<>();
            result.add(column.get());
            return result;
        }

        // One leading underscore is dropped, so "_rel" and "rel" both name relation rel.
        String relationName = code.startsWith("_") ? code.substring(1) : code;
        for (Map.Entry<String, List<ColumnField>> entry : relatedColumns().entrySet()) {
            if (entry.getKey().equalsIgnoreCase(relationName)) {
                return new ArrayList<>(entry.getValue());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Every column: this class's, the parents', the descendants' and the related ones.
     */
    public Collection<ColumnField> columns() {
        List<ColumnField> columns = new ArrayList<>(mainColumns);
        columns.addAll(childColumns);
        // Loads related columns on the first call if they are not loaded yet.
        relatedColumns().values().forEach(columns::addAll);
        return columns;
    }

    /**
     * Decodes an engine row: id = objId, typeId = the row's class id (null when 0), each value
     * put on the column with its field id (or, failing that, its name); cleared values are
     * skipped.
     */
    public Record toRecord(EntityUp entityUp) {
        // Every row gets the same column list. The version must fit in an int, otherwise
        // toIntExact throws ArithmeticException.
        GeneralRecord record = new GeneralRecord(new ArrayList<IEntityField>(recordColumns.values()),
                Math.toIntExact(entityUp.getVersion()));
        record.setId(entityUp.getObjId());
        // A row class id of 0 is stored as a null type id.
        record.setTypeId(entityUp.getId() == 0 ? null : entityUp.getId());

        for (ValueUp value : entityUp.getValuesList()) {
            // Cleared values stay unset in the record instead of being written as empty values.
            if (EmptyValue.isEmpty(value.getValue())) {
                continue;
            }
            // The field id takes precedence. The name is used only when the id is unknown and the
            // name is a record column, so values of related columns are never set.
            String name = recordNameById.get(value.getFieldId());
            if (name == null && recordColumns.containsKey(value.getName())) {
                name = value.getName();
            }
            if (name != null) {
                record.set(name, value.getValue());
            }
        }
        return record;
    }

    /**
     * Returns a new list on each call, because allClasses appends to it.
     */
    private List<IEntityClass> selfAndParents() {
        List<IEntityClass> classes = new ArrayList<>();
        classes.add(entityClass);
        classes.addAll(parents);
        return classes;
    }

    private List<IEntityClass> allClasses() {
        List<IEntityClass> classes = selfAndParents();
        classes.addAll(children);
        return classes;
    }

    /**
     * Relations whose owner is this class or one of its parents.
     */
    private List<Relation> ownedRelations() {
        // Relations listed on these classes but owned by some other class are left out.
        Set<Long> ownerIds = selfAndParents().stream().map(IEntityClass::id).collect(Collectors.toSet());
        return getAllRelations().stream()
                .filter(x -> ownerIds.contains(x.getRelOwnerClassId()))
                .collect(Collectors.toList());
    }

    /**
     * Builds, on first use, the "_rel.field" columns of every many-to-one / one-to-one relation:
     * the fields of the related class and of its parents.
     */
    private synchronized Map<String, List<ColumnField>> relatedColumns() {
        // The method is synchronized, so concurrent first calls build the map once; later calls
        // still take the lock.
        if (relatedColumns == null) {
            Map<String, List<ColumnField>> mapping = new LinkedHashMap<>();
            for (Relation relation : ownedRelations()) {
                String type = relation.getRelationType();
                boolean toOne = FieldLikeRelationType.MANY2ONE.getName().equalsIgnoreCase(type)
                        || FieldLikeRelationType.ONE2ONE.getName().equalsIgnoreCase(type);
                // Only to-one relations get columns. If two relations share a name, the first one
                // wins.
                if (!toOne || mapping.containsKey(relation.getName())) {
                    continue;
                }

                List<ColumnField> columns = new ArrayList<>();
                // A target that fails to load still maps the relation name, but to an empty list.
                Optional<IEntityClass> related = engine.load(String.valueOf(relation.getEntityClassId()), profile);
                // Follows the extends chain until a class has no parent or fails to load. For
                // example, a target with two ancestors gives its own columns, then the parent's,
                // then the grandparent's.
                while (related.isPresent()) {
                    IEntityClass target = related.get();
                    for (IEntityField field : target.fields()) {
                        columns.add(new ColumnField(
                                PropertyHelper.generateRelatedFieldName(relation.getName(), field.name()), field, target));
                    }
                    related = target.extendEntityClass() == null ? Optional.empty()
                            : engine.load(String.valueOf(target.extendEntityClass().id()), profile);
                }
                mapping.put(relation.getName(), columns);
            }
            // The field is set only when the map is complete, so an exception while loading leaves
            // it null and the next call tries again.
            relatedColumns = mapping;
        }
        return relatedColumns;
    }
}
