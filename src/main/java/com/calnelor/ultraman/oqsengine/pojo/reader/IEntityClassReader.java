package com.calnelor.ultraman.oqsengine.pojo.reader;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the columns of an entity class.
 */
public class IEntityClassReader {

    private final IEntityClass entityClass;

    public IEntityClassReader(IEntityClass entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * The class's own fields, then those of its parents (nearest first), then those of its sub
     * classes. A name already seen is not repeated, so a child field hides a parent field of the
     * same name.
     */
    public List<IEntityField> columns() {
        List<IEntityField> columns = new ArrayList<>();
        Set<String> names = new HashSet<>();
        IEntityClass current = entityClass;
        // Walks from the class up to the root, so nearer classes claim a name first.
        while (current != null) {
            addFields(current, columns, names);
            current = current.extendEntityClass();
        }
        // Subclasses come depth-first: a child's descendants come before its next sibling, so an
        // earlier sibling's field hides a later sibling's field of the same name.
        addChildren(entityClass, columns, names);
        return columns;
    }

    private void addChildren(IEntityClass parent, List<IEntityField> columns, Set<String> names) {
        for (IEntityClass child : parent.childEntityClasses()) {
            addFields(child, columns, names);
            addChildren(child, columns, names);
        }
    }

    private void addFields(IEntityClass entityClass, List<IEntityField> columns, Set<String> names) {
        for (IEntityField field : entityClass.fields()) {
            // add() returns false for a name already seen. For example, if both a class and its
            // father declare "name", only the class's field is kept.
            if (names.add(field.name())) {
                columns.add(field);
            }
        }
    }
}
