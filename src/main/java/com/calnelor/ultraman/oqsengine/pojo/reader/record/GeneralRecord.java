/*
 * Keeps a row as two parallel lists, field definitions and their values, where position i of one
 * matches position i of the other, plus an id and type id held apart from them. Writes go through
 * setValues (by position), set (by name) or fromMap. Reads come back through get, toMap, or the
 * pair fields(...) and values(), which both drop fields whose name starts with the related prefix
 * so their positions stay aligned.
 */
package com.calnelor.ultraman.oqsengine.pojo.reader.record;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.ColumnField;
import com.calnelor.ultraman.oqsengine.pojo.utils.ConvertHelper;
import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A record over a fixed list of fields, holding one value per field in a parallel list.
 */
public class GeneralRecord implements Record {

    private static final String ID = "id";

    /**
     * Names beginning with this are related columns such as "_order.amount", and fields(...) and
     * values() leave them out.
     */
    private static final String RELATED_PREFIX = "_";

    private final List<IEntityField> fields;

    private final List<Object> values;

    private final int version;

    private Long id;

    private Long typeId;

    public GeneralRecord(List<? extends IEntityField> fields) {
        this(fields, 0);
    }

    public GeneralRecord(List<? extends IEntityField> fields, int version) {
        this.fields = new ArrayList<>(fields);
        // Pre-filling with nulls makes values as long as fields, so values.set(i, ...) stays in
        // bounds.
        this.values = new ArrayList<>(Collections.nCopies(fields.size(), null));
        this.version = version;
    }

    /**
     * Sets the values by position; missing positions become null and extra values are ignored.
     */
    public void setValues(List<?> newValues) {
        // Loops over the record's own size: with 3 fields and newValues [a, b] the positions get
        // a, b, null; with [a, b, c, d] the d is dropped.
        for (int i = 0; i < values.size(); i++) {
            values.set(i, i < newValues.size() ? newValues.get(i) : null);
        }
    }

    /**
     * Sets the value of the named field; a name that is not a field is ignored.
     */
    public void set(String name, Object value) {
        // There is no break, so if two fields share a name, every one of them gets the value.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name().equals(name)) {
                values.set(i, value);
            }
        }
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    @Override
    public Long getTypeId() {
        return typeId;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public Map<String, Object> toMap(Set<String> stringKeys) {
        boolean render = stringKeys != null && !stringKeys.isEmpty();
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            Object value = values.get(i);
            if (value != null) {
                map.put(fields.get(i).name(), value);
            }
        }
        // The id is added after the fields; if a field is itself named id, LinkedHashMap keeps
        // that field's slot but the id replaces its value.
        if (id != null) {
            map.put(ID, id);
        }
        if (render) {
            // Only keys listed in stringKeys are converted; for example a BigDecimal 1E+3 under a
            // listed key becomes "1000".
            map.replaceAll((k, v) -> stringKeys.contains(k) ? ConvertHelper.convert(v) : v);
        }
        return map;
    }

    @Override
    public void fromMap(Map<String, Object> newValues) {
        // The id key is handled twice: it sets the id, and then set() also stores the raw value
        // into any field named id.
        newValues.forEach((name, value) -> {
            if (ID.equals(name)) {
                if (value instanceof Number) {
                    id = ((Number) value).longValue();
                } else if (value instanceof String && StringUtils.isNumeric((String) value)) {
                    // A string counts only when it is all digits, so "-5" or "12a" leave the id
                    // unchanged; a digit string beyond the Long range makes parseLong throw
                    // NumberFormatException.
                    id = Long.parseLong((String) value);
                }
            }
            set(name, value);
        });
    }

    @Override
    public Optional<Object> get(String name) {
        if (ID.equals(name) && id != null) {
            return Optional.of(id);
        }
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name().equals(name)) {
                // Returns the first field with this name, while set() writes to all of them; a
                // field that exists but holds null gives an empty Optional, the same as an unknown
                // name.
                return Optional.ofNullable(values.get(i));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<IEntityField> fields(IEntityClass entityClass) {
        List<IEntityField> own = new ArrayList<>();
        for (IEntityField field : fields) {
            if (!isRelated(field)) {
                own.add(field);
            }
        }
        return own;
    }

    @Override
    public List<IEntityField> fields(String relCode, IEntityClass related) {
        List<IEntityField> renamed = new ArrayList<>();
        for (IEntityField field : fields) {
            if (!isRelated(field)) {
                IEntityField origin = field instanceof ColumnField ? ((ColumnField) field).originField() : field;
                // For relCode "order" and field "amount" this yields the column "_order.amount"
                // bound to related.
                renamed.add(new ColumnField(PropertyHelper.generateRelatedFieldName(relCode, field.name()), origin, related));
            }
        }
        return renamed;
    }

    @Override
    public List<Object> values() {
        List<Object> own = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            if (!isRelated(fields.get(i))) {
                // Unlike toMap, nulls are kept here so this list stays aligned by position with
                // fields(...).
                own.add(values.get(i));
            }
        }
        return own;
    }

    private boolean isRelated(IEntityField field) {
        return field.name().startsWith(RELATED_PREFIX);
    }

    @Override
    public String toString() {
        return "GeneralRecord{" + "id=" + id + ", typeId=" + typeId + ", version=" + version
            + ", values=" + toMap(null) + '}';
    }
}
