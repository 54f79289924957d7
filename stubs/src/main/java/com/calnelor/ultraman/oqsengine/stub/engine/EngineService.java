// Stand-in for the entity-store engine server: the gRPC service (EntityService with request headers).
package com.calnelor.ultraman.oqsengine.stub.engine;

import akka.NotUsed;
import akka.grpc.javadsl.Metadata;
import akka.japi.Pair;
import akka.stream.Materializer;
import akka.stream.OverflowStrategy;
import akka.stream.javadsl.Sink;
import akka.stream.javadsl.Source;
import akka.stream.javadsl.SourceQueueWithComplete;
import com.calnelor.ultraman.oqsengine.pojo.error.ERROR;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponse;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponseList;
import com.calnelor.ultraman.oqsengine.sdk.CriticalRes;
import com.calnelor.ultraman.oqsengine.sdk.EntityMultiUp;
import com.calnelor.ultraman.oqsengine.sdk.EntityServicePowerApi;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldUp;
import com.calnelor.ultraman.oqsengine.sdk.LockRequest;
import com.calnelor.ultraman.oqsengine.sdk.LockResponse;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.ReplayRequest;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.SelectByTree;
import com.calnelor.ultraman.oqsengine.sdk.TransRequest;
import com.calnelor.ultraman.oqsengine.sdk.ValueListUp;
import com.calnelor.ultraman.oqsengine.sdk.utils.ZipUtils;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.LogEntry;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.Payload;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.Row;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineStore.Tx;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Answers every rpc of the contract from an EngineStore. Calls run one at a time; a call without
 * a transaction-id header runs in its own transaction that commits when the call ends.
 */
public class EngineService implements EntityServicePowerApi {

    private static final Logger logger = LoggerFactory.getLogger(EngineService.class);

    private static final String TX_HEADER = "transaction-id";
    private static final String MODE_HEADER = "mode";

    private final EngineStore store = new EngineStore();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Materializer materializer;

    /**
     * Lock holders: resource id -> uuid.
     */
    private final Map<String, String> locks = new HashMap<>();

    /**
     * One outbound queue per open communicate stream.
     */
    private final Set<SourceQueueWithComplete<LockResponse>> streams = new CopyOnWriteArraySet<>();

    public EngineService(Materializer materializer) {
        this.materializer = materializer;
    }

    private static OperationResult.Builder ok() {
        return OperationResult.newBuilder().setCode(OperationResult.Code.OK);
    }

    private static OperationResult failed(String message) {
        return OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).setMessage(message).build();
    }

    private static OperationResult notFound(String what) {
        return ok().setAffectedRow(0).setOriginStatus("NOT_FOUND").setMessage(what + " not found").build();
    }

    /**
     * Runs a data call in the header's transaction (or an implicit one, committed at the end).
     */
    private CompletionStage<OperationResult> call(Metadata metadata, Function<Tx, OperationResult> body) {
        OperationResult result;
        synchronized (store) {
            Tx tx = null;
            try {
                tx = store.tx(metadata.getText(TX_HEADER).orElse(""));
                result = body.apply(tx);
                if (tx.implicit) {
                    store.commit(tx);
                }
            } catch (EngineStore.TxMissing ex) {
                result = failed(ex.getMessage());
            } catch (RuntimeException ex) {
                logger.error("Engine call failed", ex);
                if (tx != null && tx.implicit) {
                    store.rollback(tx);
                }
                result = OperationResult.newBuilder().setCode(OperationResult.Code.EXCEPTION)
                        .setMessage(String.valueOf(ex.getMessage())).build();
            }
        }
        return CompletableFuture.completedFuture(result);
    }

    private static boolean replaceMode(Metadata metadata) {
        return "replace".equalsIgnoreCase(metadata.getText(MODE_HEADER).orElse(""));
    }

    private static EntityUp classShape(EntityMultiUp in) {
        return EntityUp.newBuilder().setId(in.getId()).setCode(in.getCode())
                .addAllEntityClasses(in.getEntityClassesList()).addAllFields(in.getFieldsList())
                .addAllRelation(in.getRelationList()).build();
    }

    // ---- transactions

    @Override
    public CompletionStage<OperationResult> begin(TransRequest in, Metadata metadata) {
        synchronized (store) {
            Tx tx = store.begin();
            return CompletableFuture.completedFuture(ok().addIds(tx.id).setMessage("engine-tx-" + tx.id).build());
        }
    }

    @Override
    public CompletionStage<OperationResult> commit(TransRequest in, Metadata metadata) {
        synchronized (store) {
            Tx tx = store.openTx(in.getTxId());
            if (tx == null) {
                return CompletableFuture.completedFuture(failed("Transaction " + in.getTxId() + " is not open"));
            }
            store.commit(tx);
            return CompletableFuture.completedFuture(ok().addIds(tx.id).build());
        }
    }

    @Override
    public CompletionStage<OperationResult> rollBack(TransRequest in, Metadata metadata) {
        synchronized (store) {
            Tx tx = store.openTx(in.getTxId());
            if (tx == null) {
                return CompletableFuture.completedFuture(failed("Transaction " + in.getTxId() + " is not open"));
            }
            store.rollback(tx);
            return CompletableFuture.completedFuture(ok().addIds(tx.id).build());
        }
    }

    // ---- classes

    /**
     * Remembers the class; a class with no code or with two fields of one name is refused with
     * VALIDATION_ERROR in affectedRow.
     */
    @Override
    public CompletionStage<OperationResult> prepare(EntityUp in, Metadata metadata) {
        Set<String> names = new HashSet<>();
        boolean duplicated = false;
        for (FieldUp field : in.getFieldsList()) {
            duplicated = duplicated || !names.add(field.getCode());
        }
        if (in.getCode().isEmpty() || duplicated) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(OperationResult.Code.FAILED)
                    .setAffectedRow(ERROR.VALIDATION_ERROR.ordinal())
                    .setMessage(in.getCode().isEmpty() ? "Entity class " + in.getId() + " has no code"
                            : "Entity class " + in.getCode() + " has two fields with one name").build());
        }
        synchronized (store) {
            store.learn(in, true);
        }
        return CompletableFuture.completedFuture(ok().build());
    }

    // ---- changes

    @Override
    public CompletionStage<OperationResult> build(EntityUp in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(in, false);
            Row row = store.create(tx, in.getId(), in.getCode(), in.getObjId(), in.getValuesList());
            return ok().setAffectedRow(1).addIds(row.id).addIds(tx.id).addIds(row.version)
                    .addQueryResult(EngineQuery.toEntityUp(row, null)).build();
        });
    }

    @Override
    public CompletionStage<OperationResult> buildMulti(EntityMultiUp in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(classShape(in), false);
            OperationResult.Builder result = ok();
            for (ValueListUp values : in.getValuesList()) {
                Row row = store.create(tx, in.getId(), in.getCode(), values.getObjId(), values.getValuesList());
                result.addQueryResult(EngineQuery.toEntityUp(row, null));
            }
            int created = in.getValuesCount();
            return result.setAffectedRow(created).addIds(created).build();
        });
    }

    @Override
    public CompletionStage<OperationResult> replace(EntityUp in, Metadata metadata) {
        boolean replaceAll = replaceMode(metadata);
        return call(metadata, tx -> {
            store.learn(in, false);
            Row old = store.read(tx, in.getObjId());
            if (old == null) {
                return notFound("Entity " + in.getObjId());
            }
            if (in.getVersion() > 0 && in.getVersion() != old.version) {
                return OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).setOriginStatus("CONFLICT")
                        .setMessage("Entity " + old.id + " is at version " + old.version + ", not " + in.getVersion()).build();
            }
            Row row = store.update(tx, old, in.getValuesList(), replaceAll);
            return ok().setAffectedRow(1).addIds(tx.id).addIds(row.version)
                    .addQueryResult(EngineQuery.toEntityUp(old, null)).addQueryResult(EngineQuery.toEntityUp(row, null)).build();
        });
    }

    /**
     * Updates the listed entities that exist; queryResult holds the pairs [old_i, new_i].
     */
    @Override
    public CompletionStage<OperationResult> replaceMulti(EntityMultiUp in, Metadata metadata) {
        boolean replaceAll = replaceMode(metadata);
        return call(metadata, tx -> {
            store.learn(classShape(in), false);
            OperationResult.Builder result = ok();
            int updated = 0;
            for (ValueListUp values : in.getValuesList()) {
                Row old = store.read(tx, values.getObjId());
                if (old != null) {
                    Row row = store.update(tx, old, values.getValuesList(), replaceAll);
                    result.addQueryResult(EngineQuery.toEntityUp(old, null)).addQueryResult(EngineQuery.toEntityUp(row, null));
                    updated++;
                }
            }
            if (updated == 0) {
                return notFound("Entities");
            }
            return result.setAffectedRow(updated).addIds(updated).build();
        });
    }

    /**
     * Updates every match of the condition with the values of the request's entity; ids holds
     * [objId, txId, version] per updated row.
     */
    @Override
    public CompletionStage<OperationResult> replaceByCondition(SelectByCondition in, Metadata metadata) {
        boolean replaceAll = replaceMode(metadata);
        return call(metadata, tx -> {
            store.learn(in.getEntity(), false);
            EngineQuery query = new EngineQuery(store, tx, in.getEntity());
            List<Row> matched = EngineQuery.page(select(query, in), in.getPageNo(), in.getPageSize());
            OperationResult.Builder result = ok();
            for (Row old : matched) {
                Row row = store.update(tx, old, in.getEntity().getValuesList(), replaceAll);
                result.addIds(row.id).addIds(tx.id).addIds(row.version);
            }
            return result.setAffectedRow(matched.size()).build();
        });
    }

    @Override
    public CompletionStage<OperationResult> remove(EntityUp in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(in, false);
            Row old = store.read(tx, in.getObjId());
            if (old == null) {
                return notFound("Entity " + in.getObjId());
            }
            long version = store.delete(tx, old);
            return ok().setAffectedRow(1).addIds(tx.id).addIds(version).addQueryResult(EngineQuery.toEntityUp(old, null)).build();
        });
    }

    @Override
    public CompletionStage<OperationResult> removeMulti(EntityMultiUp in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(classShape(in), false);
            OperationResult.Builder result = ok();
            int deleted = 0;
            for (ValueListUp values : in.getValuesList()) {
                Row old = store.read(tx, values.getObjId());
                if (old != null) {
                    store.delete(tx, old);
                    result.addQueryResult(EngineQuery.toEntityUp(old, null));
                    deleted++;
                }
            }
            if (deleted == 0) {
                return notFound("Entities");
            }
            return result.setAffectedRow(deleted).build();
        });
    }

    // ---- queries

    /**
     * By objId within the class or its descendants.
     */
    @Override
    public CompletionStage<OperationResult> selectOne(EntityUp in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(in, false);
            Row row = store.read(tx, in.getObjId());
            if (row == null || (in.getId() > 0 && !store.isA(row.classId, in.getId()))) {
                return ok().setTotalRow(0).build();
            }
            return ok().setTotalRow(1).addQueryResult(EngineQuery.toEntityUp(row, null)).build();
        });
    }

    /**
     * The matches of the conditions (and of the merged tree, if any), sorted, before paging.
     */
    private List<Row> select(EngineQuery query, SelectByCondition in) {
        List<Row> found = query.candidates().stream()
                .filter(row -> query.matches(row, in.getConditions().getFieldsList())
                        && (!in.hasTree() || query.matchesAll(row, in.getTree().getFilters().getNodesList())))
                .collect(Collectors.toList());
        query.sortByFields(found, in.getSortList());
        return found;
    }

    private static OperationResult answer(List<Row> found, int pageNo, int pageSize, Set<Long> projection) {
        OperationResult.Builder result = ok().setTotalRow(found.size());
        for (Row row : EngineQuery.page(found, pageNo, pageSize)) {
            result.addQueryResult(EngineQuery.toEntityUp(row, projection));
        }
        return result.setAffectedRow(result.getQueryResultCount()).build();
    }

    @Override
    public CompletionStage<OperationResult> selectByConditions(SelectByCondition in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(in.getEntity(), false);
            EngineQuery query = new EngineQuery(store, tx, in.getEntity());
            return answer(select(query, in), in.getPageNo(), in.getPageSize(), query.projection(in.getQueryFieldsList()));
        });
    }

    @Override
    public CompletionStage<OperationResult> selectByTreeFilter(SelectByTree in, Metadata metadata) {
        return call(metadata, tx -> {
            store.learn(in.getEntity(), false);
            EngineQuery query = new EngineQuery(store, tx, in.getEntity());
            List<Row> found = query.candidates().stream()
                    .filter(row -> query.matchesAll(row, in.getFilters().getNodesList()))
                    .collect(Collectors.toList());
            query.sortByNodes(found, in.getSorts().getSortList());
            return answer(found, in.getRange().getPageIndex(), in.getRange().getPageSize(),
                    query.projection(in.getProjects().getQueryFieldsList()));
        });
    }

    // ---- change log and events

    /**
     * The entity's changes, newest first, paged.
     */
    @Override
    public CompletionStage<ChangelogResponseList> changelogList(ChangelogRequest in, Metadata metadata) {
        List<LogEntry> entries;
        synchronized (store) {
            entries = new ArrayList<>(store.log(in.getObjId()));
        }
        Collections.reverse(entries);
        int size = in.getPageSize() <= 0 ? entries.size() : in.getPageSize();
        long from = (long) (Math.max(in.getPageNo(), 1) - 1) * size;
        ChangelogResponseList.Builder result = ChangelogResponseList.newBuilder();
        for (long i = from; i < Math.min(entries.size(), from + size); i++) {
            LogEntry entry = entries.get((int) i);
            result.addResponse(ChangelogResponse.newBuilder().setObjId(entry.objId).setEntityClassId(entry.classId)
                    .setVersion(entry.version).setTimestamp(entry.timestamp)
                    .addAllValues(entry.deleted ? Collections.emptyList() : entry.row.values.values()));
        }
        return CompletableFuture.completedFuture(result.build());
    }

    @Override
    public CompletionStage<ChangelogCountResponse> changelogCount(ChangelogCountRequest in, Metadata metadata) {
        ChangelogCountResponse.Builder result = ChangelogCountResponse.newBuilder();
        synchronized (store) {
            for (Long objId : in.getObjIdList()) {
                result.putCount(objId, store.log(objId).size());
            }
        }
        return CompletableFuture.completedFuture(result.build());
    }

    /**
     * The entity as it was at the version (totalRow 0 when that version is unknown or a deletion).
     */
    @Override
    public CompletionStage<OperationResult> replay(ReplayRequest in, Metadata metadata) {
        synchronized (store) {
            for (LogEntry entry : store.log(in.getObjId())) {
                if (entry.version == in.getVersion() && !entry.deleted) {
                    return CompletableFuture.completedFuture(ok().setTotalRow(1)
                            .addQueryResult(EngineQuery.toEntityUp(entry.row, null)).build());
                }
            }
        }
        return CompletableFuture.completedFuture(ok().setTotalRow(0).build());
    }

    /**
     * The transaction's events (filtered by type, objId and version when given) as "[p1,p2]", each
     * payload zipped CachePayload JSON.
     */
    @Override
    public CompletionStage<OperationResult> expand(TransRequest in, Metadata metadata) {
        List<Payload> payloads;
        synchronized (store) {
            payloads = new ArrayList<>(store.payloads(in.getTxId()));
        }
        List<String> zipped = new ArrayList<>();
        for (Payload payload : payloads) {
            if ((in.getType().isEmpty() || in.getType().equals(payload.type))
                    && (in.getObjId() <= 0 || in.getObjId() == payload.id)
                    && (in.getVer() <= 0 || in.getVer() == payload.version)) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("eventType", payload.type);
                json.put("classId", payload.classId);
                json.put("id", payload.id);
                json.put("fieldValueMapping", payload.values);
                if (payload.oldValues != null) {
                    json.put("oldFieldValueMapping", payload.oldValues);
                }
                try {
                    zipped.add(ZipUtils.zip(mapper.writeValueAsString(json)));
                } catch (JsonProcessingException ex) {
                    return CompletableFuture.completedFuture(OperationResult.newBuilder()
                            .setCode(OperationResult.Code.EXCEPTION).setMessage(ex.getMessage()).build());
                }
            }
        }
        return CompletableFuture.completedFuture(ok().setMessage("[" + String.join(",", zipped) + "]").build());
    }

    // ---- locks

    /**
     * LOCKED when every resource is free or already held by the uuid (then all are held by it),
     * else QUEUED.
     */
    @Override
    public CompletionStage<LockResponse> addWaiter(LockRequest in, Metadata metadata) {
        LockResponse.ResponseType type = LockResponse.ResponseType.LOCKED;
        synchronized (locks) {
            for (CriticalRes res : in.getCResList()) {
                String holder = locks.get(res.getId());
                if (holder != null && !holder.equals(in.getUuid())) {
                    type = LockResponse.ResponseType.QUEUED;
                }
            }
            if (type == LockResponse.ResponseType.LOCKED) {
                in.getCResList().forEach(res -> locks.put(res.getId(), in.getUuid()));
            }
        }
        return CompletableFuture.completedFuture(LockResponse.newBuilder().setRespType(type).setUuid(in.getUuid()).build());
    }

    /**
     * Frees the resources the uuid holds and tells every open communicate stream about each.
     */
    @Override
    public CompletionStage<LockResponse> tryRelease(LockRequest in, Metadata metadata) {
        synchronized (locks) {
            for (CriticalRes res : in.getCResList()) {
                if (in.getUuid().equals(locks.get(res.getId()))) {
                    locks.remove(res.getId());
                    LockResponse notice = LockResponse.newBuilder().setRespType(LockResponse.ResponseType.RELEASED)
                            .setCRes(CriticalRes.newBuilder().setId(res.getId()).setType(CriticalRes.ResourceType.ID)).build();
                    streams.forEach(queue -> queue.offer(notice));
                }
            }
        }
        return CompletableFuture.completedFuture(LockResponse.newBuilder()
                .setRespType(LockResponse.ResponseType.RELEASED).setUuid(in.getUuid()).build());
    }

    /**
     * Release notices for the connection; the inbound elements are ignored but the inbound stream
     * is kept running, and its end closes the outbound one.
     */
    @Override
    public Source<LockResponse, NotUsed> communicate(Source<LockRequest, NotUsed> in, Metadata metadata) {
        Pair<SourceQueueWithComplete<LockResponse>, Source<LockResponse, NotUsed>> outbound =
                Source.<LockResponse>queue(1024, OverflowStrategy.dropHead()).preMaterialize(materializer);
        SourceQueueWithComplete<LockResponse> queue = outbound.first();
        streams.add(queue);
        queue.watchCompletion().whenComplete((done, error) -> streams.remove(queue));
        in.runWith(Sink.ignore(), materializer).whenComplete((done, error) -> queue.complete());
        logger.debug("Lock stream opened for node {}", metadata.getText("node").orElse(""));
        return outbound.second();
    }
}
