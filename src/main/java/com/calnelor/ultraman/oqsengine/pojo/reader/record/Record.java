package com.calnelor.ultraman.oqsengine.pojo.reader.record;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One row: an object id, the id of its real class and a value per field. Related columns are the
 * fields named "_rel.field".
 */
public interface Record {

    /**
     * Implementations must keep fields(...) and values() in step. Both skip the related columns
     * and keep the same order, because callers pair them by position. This id is also what toMap
     * and get give under "id".
     */
    Long getId();

    /**
     * The id of the row's real class, null when unknown.
     */
    Long getTypeId();

    /**
     * A new mutable map of field name to value (fields without a value are left out) plus "id" to
     * the Long id. The values of the keys in stringKeys are given as String; null or an empty set
     * keeps every value as it is.
     */
    Map<String, Object> toMap(Set<String> stringKeys);

    /**
     * Overwrites the values of the fields named in the map; other names are ignored, except "id",
     * which sets the id.
     */
    void fromMap(Map<String, Object> values);

    /**
     * The value of the named field; "id" gives the id.
     */
    Optional<Object> get(String name);

    /**
     * The row's own fields (not the related columns), in the order of values().
     */
    List<IEntityField> fields(IEntityClass entityClass);

    /**
     * The row's own fields renamed as related columns "_relCode.field" of the class related, in the
     * order of values().
     */
    List<IEntityField> fields(String relCode, IEntityClass related);

    /**
     * The values of the row's own fields (not the related columns), in the order of fields(...).
     */
    List<Object> values();
}
