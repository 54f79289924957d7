// Stand-in for the entity-store engine server: its in-memory data (classes, rows, transactions, change log, events).
package com.calnelor.ultraman.oqsengine.stub.engine;

import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.RelationUp;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The engine's data. Not thread-safe: EngineService runs every call while holding this object's
 * monitor. Rows are immutable snapshots; a transaction keeps its changed rows in an overlay
 * (null = deleted) that commit copies onto the committed rows.
 */
final class EngineStore {

    /**
     * The wire marker of a cleared value.
     */
    static final String NULL_VALUE = "$NULL$";

    static final String BUILD = "ENTITY_BUILD";
    static final String REPLACE = "ENTITY_REPLACE";
    static final String DELETE = "ENTITY_DELETE";

    /**
     * One entity: its own class id and code, version and the set values keyed by field id.
     */
    static final class Row {
        final long id;
        final long classId;
        final String code;
        final long version;
        final Map<Long, ValueUp> values;

        Row(long id, long classId, String code, long version, Map<Long, ValueUp> values) {
            this.id = id;
            this.classId = classId;
            this.code = code;
            this.version = version;
            this.values = Collections.unmodifiableMap(values);
        }

        /**
         * The value of the first set field with this name, or null.
         */
        String valueByName(String name) {
            for (ValueUp value : values.values()) {
                if (value.getName().equals(name)) {
                    return value.getValue();
                }
            }
            return null;
        }

        Map<Long, String> plainValues() {
            Map<Long, String> plain = new LinkedHashMap<>();
            values.forEach((k, v) -> plain.put(k, v.getValue()));
            return plain;
        }
    }

    /**
     * An open transaction; an implicit one belongs to a single call and commits when it ends.
     */
    static final class Tx {
        final long id;
        final boolean implicit;
        final Map<Long, Row> changes = new LinkedHashMap<>();
        final List<LogEntry> log = new ArrayList<>();

        Tx(long id, boolean implicit) {
            this.id = id;
            this.implicit = implicit;
        }
    }

    /**
     * A change-log entry: the row as it was after the change (no values and deleted when removed).
     */
    static final class LogEntry {
        final long objId;
        final long classId;
        final long version;
        final long timestamp;
        final Row row;
        final boolean deleted;

        LogEntry(Row row, long version, boolean deleted) {
            this.objId = row.id;
            this.classId = row.classId;
            this.version = version;
            this.timestamp = System.currentTimeMillis();
            this.row = row;
            this.deleted = deleted;
        }
    }

    /**
     * An event of a transaction, sent by expand as CachePayload JSON.
     */
    static final class Payload {
        final String type;
        final long classId;
        final long id;
        final long version;
        final Map<Long, String> values;
        final Map<Long, String> oldValues;

        Payload(String type, long classId, long id, long version, Map<Long, String> values, Map<Long, String> oldValues) {
            this.type = type;
            this.classId = classId;
            this.id = id;
            this.version = version;
            this.values = values;
            this.oldValues = oldValues;
        }
    }

    /**
     * A data call named a transaction that is not open.
     */
    static final class TxMissing extends RuntimeException {
        TxMissing(String txId) {
            super("Transaction " + txId + " is not open");
        }
    }

    /**
     * Entity classes by id, kept as EntityUp{id, code, father, fields, relation}.
     */
    private final Map<Long, EntityUp> classes = new HashMap<>();
    private final TreeMap<Long, Row> rows = new TreeMap<>();
    private final Map<Long, Tx> open = new HashMap<>();
    private final Map<Long, List<Payload>> payloads = new HashMap<>();
    private final List<LogEntry> changelog = new ArrayList<>();
    private long lastRowId;
    private long lastTxId;

    // ---- classes

    /**
     * Remembers the class of an EntityUp/EntityMultiUp and its ancestors (entityClasses, nearest
     * first); known classes are replaced only when overwrite is set (prepare).
     */
    void learn(long id, String code, long father, List<EntityUp> ancestors, EntityUp shape, boolean overwrite) {
        if (id <= 0) {
            return;
        }
        long realFather = father != 0 || ancestors.isEmpty() ? father : ancestors.get(0).getId();
        remember(id, code, realFather, shape, overwrite);
        for (int i = 0; i < ancestors.size(); i++) {
            EntityUp ancestor = ancestors.get(i);
            long ancestorFather = ancestor.getFather() != 0 || i + 1 >= ancestors.size()
                    ? ancestor.getFather() : ancestors.get(i + 1).getId();
            remember(ancestor.getId(), ancestor.getCode(), ancestorFather, ancestor, overwrite);
        }
    }

    void learn(EntityUp entity, boolean overwrite) {
        learn(entity.getId(), entity.getCode(), entity.getFather(), entity.getEntityClassesList(), entity, overwrite);
    }

    private void remember(long id, String code, long father, EntityUp shape, boolean overwrite) {
        if (id > 0 && (overwrite || !classes.containsKey(id))) {
            classes.put(id, EntityUp.newBuilder().setId(id).setCode(code).setFather(father)
                    .addAllFields(shape.getFieldsList()).addAllRelation(shape.getRelationList()).build());
        }
    }

    EntityUp classOf(long id) {
        return classes.get(id);
    }

    /**
     * The class id followed by its known ancestors, nearest first.
     */
    List<Long> lineage(long classId) {
        List<Long> lineage = new ArrayList<>();
        long current = classId;
        while (current > 0 && !lineage.contains(current)) {
            lineage.add(current);
            EntityUp known = classes.get(current);
            current = known == null ? 0 : known.getFather();
        }
        return lineage;
    }

    /**
     * Whether a row of class classId belongs to class target (itself or a descendant).
     */
    boolean isA(long classId, long target) {
        return classId == target || lineage(classId).contains(target);
    }

    RelationUp relation(long relationId) {
        for (EntityUp known : classes.values()) {
            for (RelationUp relation : known.getRelationList()) {
                if (relation.getId() == relationId) {
                    return relation;
                }
            }
        }
        return null;
    }

    // ---- transactions

    Tx begin() {
        Tx tx = new Tx(++lastTxId, false);
        open.put(tx.id, tx);
        return tx;
    }

    /**
     * The transaction named by a transaction-id header, or a new implicit one when it is empty.
     */
    Tx tx(String header) {
        if (header == null || header.trim().isEmpty()) {
            return new Tx(++lastTxId, true);
        }
        Tx tx = null;
        try {
            tx = open.get(Long.parseLong(header.trim()));
        } catch (NumberFormatException ex) {
            // reported below as a missing transaction
        }
        if (tx == null) {
            throw new TxMissing(header);
        }
        return tx;
    }

    Tx openTx(long txId) {
        return open.get(txId);
    }

    void commit(Tx tx) {
        tx.changes.forEach((id, row) -> {
            if (row == null) {
                rows.remove(id);
            } else {
                rows.put(id, row);
            }
        });
        changelog.addAll(tx.log);
        open.remove(tx.id);
    }

    void rollback(Tx tx) {
        open.remove(tx.id);
        payloads.remove(tx.id);
    }

    // ---- rows

    Row read(Tx tx, long id) {
        if (tx.changes.containsKey(id)) {
            return tx.changes.get(id);
        }
        return rows.get(id);
    }

    /**
     * All rows the transaction sees, in id order.
     */
    List<Row> rows(Tx tx) {
        if (tx.changes.isEmpty()) {
            return new ArrayList<>(rows.values());
        }
        TreeMap<Long, Row> view = new TreeMap<>(rows);
        tx.changes.forEach((id, row) -> {
            if (row == null) {
                view.remove(id);
            } else {
                view.put(id, row);
            }
        });
        return new ArrayList<>(view.values());
    }

    /**
     * Stores a new row (version 1) under the given objId when positive, else under a new id.
     */
    Row create(Tx tx, long classId, String code, long objId, List<ValueUp> values) {
        long id = objId > 0 ? objId : lastRowId + 1;
        lastRowId = Math.max(lastRowId, id);
        Row row = new Row(id, classId, code, 1, merge(new LinkedHashMap<>(), values));
        tx.changes.put(id, row);
        tx.log.add(new LogEntry(row, row.version, false));
        record(tx, new Payload(BUILD, classId, id, row.version, row.plainValues(), null));
        return row;
    }

    /**
     * Merges the values into the row (replaceAll: the row keeps only the given values) as the next
     * version.
     */
    Row update(Tx tx, Row old, List<ValueUp> values, boolean replaceAll) {
        Map<Long, ValueUp> base = replaceAll ? new LinkedHashMap<>() : new LinkedHashMap<>(old.values);
        Row row = new Row(old.id, old.classId, old.code, old.version + 1, merge(base, values));
        tx.changes.put(row.id, row);
        tx.log.add(new LogEntry(row, row.version, false));
        record(tx, new Payload(REPLACE, row.classId, row.id, row.version, row.plainValues(), old.plainValues()));
        return row;
    }

    /**
     * Deletes the row; returns the version the deletion is logged with.
     */
    long delete(Tx tx, Row old) {
        long version = old.version + 1;
        tx.changes.put(old.id, null);
        tx.log.add(new LogEntry(old, version, true));
        record(tx, new Payload(DELETE, old.classId, old.id, version, old.plainValues(), null));
        return version;
    }

    /**
     * "$NULL$" clears a field; a value left empty for the engine to compute (context only) is
     * skipped.
     */
    private static Map<Long, ValueUp> merge(Map<Long, ValueUp> base, List<ValueUp> values) {
        for (ValueUp value : values) {
            if (NULL_VALUE.equals(value.getValue())) {
                base.remove(value.getFieldId());
            } else if (!(value.getValue().isEmpty() && !value.getContextStr().isEmpty())) {
                base.put(value.getFieldId(), ValueUp.newBuilder().setFieldId(value.getFieldId())
                        .setFieldType(value.getFieldType()).setName(value.getName()).setValue(value.getValue()).build());
            }
        }
        return base;
    }

    private void record(Tx tx, Payload payload) {
        payloads.computeIfAbsent(tx.id, k -> new ArrayList<>()).add(payload);
    }

    // ---- change log and events

    /**
     * The committed change-log entries of one entity, oldest first.
     */
    List<LogEntry> log(long objId) {
        List<LogEntry> entries = new ArrayList<>();
        for (LogEntry entry : changelog) {
            if (entry.objId == objId) {
                entries.add(entry);
            }
        }
        return entries;
    }

    List<Payload> payloads(long txId) {
        List<Payload> recorded = payloads.get(txId);
        return recorded == null ? Collections.<Payload>emptyList() : recorded;
    }
}
