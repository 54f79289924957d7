// Stand-in for the entity-store engine server: its query evaluation (filters, relations, sort, pages, projections).
package com.calnelor.ultraman.oqsengine.stub.engine;

import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldConditionUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldSortUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldUp;
import com.calnelor.ultraman.oqsengine.sdk.FilterNode;
import com.calnelor.ultraman.oqsengine.sdk.QueryFieldsUp;
import com.calnelor.ultraman.oqsengine.sdk.RelationUp;
import com.calnelor.ultraman.oqsengine.sdk.SortNode;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.Row;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.Tx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One query on a main class (the request's EntityUp) as seen by one transaction. The rows of the
 * main class and of its descendants are the candidates.
 */
final class EngineQuery {

    private final EngineStore store;
    private final EntityUp main;
    private final List<Row> view;
    private final Map<Long, Row> byId = new HashMap<>();
    private final Set<Long> lineage = new HashSet<>();
    private final Map<Long, FieldUp> fields = new HashMap<>();

    EngineQuery(EngineStore store, Tx tx, EntityUp main) {
        this.store = store;
        this.main = main;
        this.view = store.rows(tx);
        for (Row row : view) {
            byId.put(row.id, row);
        }
        lineage.addAll(store.lineage(main.getId()));
        for (EntityUp ancestor : main.getEntityClassesList()) {
            lineage.add(ancestor.getId());
            ancestor.getFieldsList().forEach(f -> fields.put(f.getId(), f));
        }
        for (Long classId : lineage) {
            EntityUp known = store.classOf(classId);
            if (known != null) {
                known.getFieldsList().forEach(f -> fields.putIfAbsent(f.getId(), f));
            }
        }
        main.getFieldsList().forEach(f -> fields.put(f.getId(), f));
    }

    /**
     * Rows of the main class and its descendants, in id order.
     */
    List<Row> candidates() {
        List<Row> candidates = new ArrayList<>();
        for (Row row : view) {
            if (store.isA(row.classId, main.getId())) {
                candidates.add(row);
            }
        }
        return candidates;
    }

    /**
     * AND of the conditions.
     */
    boolean matches(Row row, List<FieldConditionUp> conditions) {
        for (FieldConditionUp condition : conditions) {
            FieldUp field = condition.hasField() ? condition.getField() : FieldUp.newBuilder().setCode(condition.getCode()).build();
            if (!test(row, field, condition.getRelationId(), condition.getOperation().name(), condition.getValuesList())) {
                return false;
            }
        }
        return true;
    }

    /**
     * AND of the filter nodes.
     */
    boolean matchesAll(Row row, List<FilterNode> nodes) {
        for (FilterNode node : nodes) {
            if (!matches(row, node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An operator node: and/or over its operator children, or a leaf with one field child (1) and
     * value children (2).
     */
    private boolean matches(Row row, FilterNode node) {
        String operator = node.getOperator().name();
        if ("and".equals(operator)) {
            return matchesAll(row, node.getNodesList());
        }
        if ("or".equals(operator)) {
            for (FilterNode child : node.getNodesList()) {
                if (matches(row, child)) {
                    return true;
                }
            }
            return false;
        }
        FilterNode fieldNode = null;
        List<String> values = new ArrayList<>();
        for (FilterNode child : node.getNodesList()) {
            if (child.getNodeType() == 1 && fieldNode == null) {
                fieldNode = child;
            } else if (child.getNodeType() == 2) {
                values.add(child.getPayload());
            }
        }
        if (fieldNode == null) {
            return false;
        }
        FieldUp field = fieldNode.hasFieldUp() ? fieldNode.getFieldUp() : fieldById(fieldNode.getPayload());
        return test(row, field, fieldNode.getRelationId(), operator, values);
    }

    private FieldUp fieldById(String payload) {
        long id;
        try {
            id = Long.parseLong(payload.trim());
        } catch (NumberFormatException ex) {
            return FieldUp.newBuilder().setCode(payload).build();
        }
        FieldUp known = fields.get(id);
        return known != null ? known : FieldUp.newBuilder().setId(id).build();
    }

    /**
     * Tests one condition on the main row, or on its related rows when relationId > 0.
     */
    private boolean test(Row row, FieldUp field, long relationId, String op, List<String> values) {
        if (relationId <= 0) {
            return compare(op, type(field, row), value(row, field), values);
        }
        RelationUp relation = relation(relationId);
        if (relation == null) {
            return false;
        }
        String foreignKey = relation.getName() + ".id";
        boolean owned = lineage.contains(relation.getRelOwnerClassId());
        boolean oneToMany = "onetomany".equalsIgnoreCase(relation.getRelationType());
        if (owned != oneToMany) {
            // the main row's foreign key points at the related row
            Row related = null;
            String ref = row.valueByName(foreignKey);
            try {
                related = ref == null ? null : byId.get(Long.parseLong(ref.trim()));
            } catch (NumberFormatException ex) {
                // no related row
            }
            return related != null && compare(op, type(field, related), value(related, field), values);
        }
        // related rows hold the main row's id in their foreign key
        long relatedClass = owned ? relation.getEntityClassId() : relation.getRelOwnerClassId();
        String mainId = String.valueOf(row.id);
        for (Row related : view) {
            if (store.isA(related.classId, relatedClass) && mainId.equals(related.valueByName(foreignKey))
                    && compare(op, type(field, related), value(related, field), values)) {
                return true;
            }
        }
        return false;
    }

    private RelationUp relation(long relationId) {
        List<RelationUp> relations = new ArrayList<>(main.getRelationList());
        main.getEntityClassesList().forEach(x -> relations.addAll(x.getRelationList()));
        for (RelationUp relation : relations) {
            if (relation.getId() == relationId) {
                return relation;
            }
        }
        return store.relation(relationId);
    }

    private static boolean isId(FieldUp field) {
        return field.getIdentifier() || "id".equalsIgnoreCase(field.getCode());
    }

    private static String value(Row row, FieldUp field) {
        if (isId(field)) {
            return String.valueOf(row.id);
        }
        if (field.getId() > 0) {
            ValueUp value = row.values.get(field.getId());
            return value == null ? null : value.getValue();
        }
        return row.valueByName(field.getCode());
    }

    private static String type(FieldUp field, Row row) {
        if (isId(field)) {
            return "Long";
        }
        if (!field.getFieldType().isEmpty()) {
            return field.getFieldType();
        }
        ValueUp value = row.values.get(field.getId());
        return value == null ? "String" : value.getFieldType();
    }

    /**
     * Applies an operator (the proto constant name); an unset value matches nothing.
     */
    static boolean compare(String op, String type, String actual, List<String> values) {
        if (actual == null) {
            return false;
        }
        switch (op) {
            case "in":
            case "ni":
                boolean found = false;
                for (String value : values) {
                    found = found || compare(type, actual, value) == 0;
                }
                return "in".equals(op) == found;
            default:
                break;
        }
        if (values.isEmpty()) {
            return false;
        }
        String first = values.get(0);
        switch (op) {
            case "eq":
                return compare(type, actual, first) == 0;
            case "ne":
                return compare(type, actual, first) != 0;
            case "gt":
                return compare(type, actual, first) > 0;
            case "ge":
                return compare(type, actual, first) >= 0;
            case "lt":
                return compare(type, actual, first) < 0;
            case "le":
                return compare(type, actual, first) <= 0;
            case "like":
                return like(actual, first);
            default:
                break;
        }
        if (values.size() < 2) {
            return false;
        }
        int low = compare(type, actual, first);
        int high = compare(type, actual, values.get(1));
        switch (op) {
            case "ge_le":
                return low >= 0 && high <= 0;
            case "gt_le":
                return low > 0 && high <= 0;
            case "gt_lt":
                return low > 0 && high < 0;
            case "ge_lt":
                return low >= 0 && high < 0;
            default:
                return false;
        }
    }

    /**
     * Long and DateTime numerically, Decimal as BigDecimal, Boolean ignoring case, others as text.
     */
    static int compare(String type, String a, String b) {
        if ("Long".equalsIgnoreCase(type) || "DateTime".equalsIgnoreCase(type) || "Decimal".equalsIgnoreCase(type)) {
            try {
                return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
            } catch (NumberFormatException ex) {
                // not a number: compared as text
            }
        }
        if ("Boolean".equalsIgnoreCase(type)) {
            return a.trim().toLowerCase().compareTo(b.trim().toLowerCase());
        }
        return a.compareTo(b);
    }

    /**
     * SQL LIKE when the pattern holds % or _, otherwise "contains".
     */
    static boolean like(String actual, String pattern) {
        if (pattern.indexOf('%') < 0 && pattern.indexOf('_') < 0) {
            return actual.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }

    // ---- sort, pages, projections

    void sortByFields(List<Row> rows, List<FieldSortUp> sorts) {
        Comparator<Row> comparator = null;
        for (FieldSortUp sort : sorts) {
            FieldUp field = sort.hasField() ? sort.getField() : FieldUp.newBuilder().setCode(sort.getCode()).build();
            if ("id".equalsIgnoreCase(sort.getCode())) {
                field = field.toBuilder().setIdentifier(true).build();
            }
            comparator = then(comparator, by(field, sort.getOrder() == FieldSortUp.Order.desc));
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
    }

    void sortByNodes(List<Row> rows, List<SortNode> sorts) {
        Comparator<Row> comparator = null;
        for (SortNode sort : sorts) {
            FieldUp known = fields.get(sort.getFieldId());
            FieldUp field = known != null ? known : FieldUp.newBuilder().setId(sort.getFieldId()).setCode(sort.getCode()).build();
            if ("id".equalsIgnoreCase(sort.getCode())) {
                field = field.toBuilder().setIdentifier(true).build();
            }
            comparator = then(comparator, by(field, sort.getOrder() == SortNode.Order.desc));
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
    }

    private static Comparator<Row> then(Comparator<Row> first, Comparator<Row> next) {
        return first == null ? next : first.thenComparing(next);
    }

    /**
     * Unset values sort first when ascending.
     */
    private static Comparator<Row> by(FieldUp field, boolean descending) {
        Comparator<Row> comparator = (x, y) -> {
            String a = value(x, field);
            String b = value(y, field);
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : -1) : 1;
            }
            return compare(type(field, x), a, b);
        };
        return descending ? comparator.reversed() : comparator;
    }

    /**
     * Page pageNo (1-based) of pageSize rows; a pageSize of 0 means all rows.
     */
    static List<Row> page(List<Row> rows, int pageNo, int pageSize) {
        if (pageSize <= 0) {
            return rows;
        }
        long from = (long) (Math.max(pageNo, 1) - 1) * pageSize;
        if (from >= rows.size()) {
            return new ArrayList<>();
        }
        return rows.subList((int) from, (int) Math.min(rows.size(), from + pageSize));
    }

    /**
     * The projected field ids that belong to the main class (or its ancestors); empty = all.
     */
    Set<Long> projection(List<QueryFieldsUp> queryFields) {
        Set<Long> picked = new HashSet<>();
        for (QueryFieldsUp queryField : queryFields) {
            if (fields.containsKey(queryField.getId())
                    || (queryField.getEntityId() != 0 && lineage.contains(queryField.getEntityId()))) {
                picked.add(queryField.getId());
            }
        }
        return picked;
    }

    /**
     * A row as the engine answers it: its own class id and code, objId, version and the set
     * values (only the projected ones when a projection is given).
     */
    static EntityUp toEntityUp(Row row, Set<Long> projection) {
        EntityUp.Builder builder = EntityUp.newBuilder().setId(row.classId).setCode(row.code)
                .setObjId(row.id).setVersion(row.version);
        row.values.forEach((fieldId, value) -> {
            if (projection == null || projection.isEmpty() || projection.contains(fieldId)) {
                builder.addValues(value);
            }
        });
        return builder.build();
    }
}
