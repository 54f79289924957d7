/*
 * Turns transaction events into Spring application events by two routes. Locally, cache collects
 * payloads per transaction id, publishLocal republishes them in insertion order, and cleanLocal
 * drops them. Remotely, deliver and the expand methods resolve a profile from the context, ask
 * that profile's gRPC client to expand the transaction, and decode the returned message into
 * CachePayload objects. Each payload is then mapped to EntityCreated, EntityUpdated or
 * EntityDeleted using the entity class description from the engine, and deliver publishes the
 * result. The deliver methods log failures instead of throwing them.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.TransRequest;
import com.calnelor.ultraman.oqsengine.sdk.event.CachePayload;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityCreated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityCreatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityDeleted;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityDeletedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityEvent;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityUpdated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityUpdatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EventInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EventType;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityGrpcExecutor;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.utils.ZipUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

/**
 * 事件处理逻辑实现
 */
public class EventFacadeImpl implements EventFacade {

    private EntityGrpcExecutor executor;
    private ObjectMapper mapper;
    private IEntityClassEngine engine;
    private ApplicationEventPublisher publisher;
    private ProfileFetcher fetcher;
    private ExecutorService oqsThreadPool;

    // 管理本地级的事件处理。
    private Cache<Long, List<Object>> cache = Caffeine
            .newBuilder()
            .maximumSize(1000)
            .expireAfterAccess(10, TimeUnit.SECONDS).build();

    private Logger logger = LoggerFactory.getLogger(EventFacade.class);

    public EventFacadeImpl(
            EntityGrpcExecutor executor,
            ObjectMapper mapper,
            IEntityClassEngine engine,
            ApplicationEventPublisher publisher,
            ProfileFetcher fetcher,
            ExecutorService oqsThreadPool) {
        this.executor = executor;
        this.mapper = mapper;
        this.engine = engine;
        this.publisher = publisher;
        this.fetcher = fetcher;
        this.oqsThreadPool = oqsThreadPool;
    }

    @Override
    public void cache(long transId, Object payload) {
        // The compute creates the list on the first payload for a transaction and appends each
        // later payload in call order. Entries expire 10 seconds after their last access, and at
        // most 1000 transactions are kept, so payloads not published within that window are lost.
        cache.asMap().compute(transId, (key, list) -> {
            if (list == null) {
                list = new LinkedList<>();
            }
            list.add(payload);
            return list;
        });
    }

    @Override
    public void deliver(long transId, Map<String, Object> context) {
        try {
            // The profile chooses which gRPC client handles the request, and it is also passed on
            // when entity classes are loaded.
            String profile = fetcher.getProfile(context);
            // This request carries only the transaction id, so the server expands the whole
            // transaction. thenApplyAsync moves completion onto oqsThreadPool, and join blocks the
            // caller until the response arrives.
            OperationResult result = executor.getClient(profile)
                    .expand(TransRequest.newBuilder()
                            .setTxId(transId)
                            .build()).toCompletableFuture().thenApplyAsync(x -> x, oqsThreadPool).join();
            deliverResult(result, context);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }

    /**
     * Narrows the expansion to one event by giving its type string, object id and version along
     * with the transaction id. The call blocks the caller just as the transaction-wide deliver
     * does.
     */
    private OperationResult getEvent(long transId, String profile, String eventType, long id, long version) {
        return executor.getClient(profile)
                .expand(TransRequest.newBuilder()
                        .setTxId(transId)
                        .setType(eventType)
                        .setVer(version)
                        .setTxId(transId)
                        .setObjId(id)
                        .build()).toCompletableFuture().thenApplyAsync(x -> x, oqsThreadPool).join();

    }

    /**
     * The enum constant's name is sent as the type string, so the server must recognise names such
     * as ENTITY_BUILD.
     */
    public void deliver(long transId, EventType eventType, long id, long version, Map<String, Object> context) {
        try {
            String profile = fetcher.getProfile(context);
            OperationResult result = getEvent(transId, profile, eventType.name(), id, version);
            deliverResult(result, context);
        } catch (Exception ex) {
            logger.error("{}", ex);
        }
    }

    @Override
    public void publishLocal(long transId) {
        // Does nothing if the transaction has no entry or its entry has expired. The entry is not
        // removed here, so a second call publishes the same payloads again until cleanLocal runs.
        Optional.ofNullable(cache.getIfPresent(transId)).ifPresent(x -> x.forEach(obj -> publisher.publishEvent(obj)));
    }

    /**
     * Replaces the publisher used by every later publish, both local and remote.
     */
    public void setPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void cleanLocal(long transId) {
        cache.invalidate(transId);
    }

    /**
     * Only the first decoded payload is turned into an event. A null argument, a non-OK result, or
     * payloads that all fail to decode give null.
     */
    private EntityEvent expandGeneral(EventInTrans inTrans, String profile) {
        if (inTrans != null) {
            OperationResult result = getEvent(inTrans.getTxId(), profile, inTrans.getType(), inTrans.getId(), inTrans.getVersion());
            List<CachePayload> cachePayloads = toCachePayload(result);
            if (!cachePayloads.isEmpty()) {
                CachePayload cachePayload = cachePayloads.get(0);
                return toEntityEvent(cachePayload, inTrans.getContext());
            }
        }
        return null;
    }

    /**
     * Returns null when the decoded event is of a different kind, for example when the server
     * answers with a delete payload for a create event.
     */
    public EntityCreated expand(EntityCreatedInTrans inTrans) {
        Map<String, Object> context = inTrans.getContext();
        String profile = fetcher.getProfile(context);
        EntityEvent entityEvent = expandGeneral(inTrans, profile);
        if (entityEvent instanceof EntityCreated) {
            return (EntityCreated) entityEvent;
        } else {
            return null;
        }
    }

    public EntityUpdated expand(EntityUpdatedInTrans inTrans) {
        String profile = fetcher.getProfile(inTrans.getContext());
        EntityEvent entityEvent = expandGeneral(inTrans, profile);
        if (entityEvent instanceof EntityUpdated) {
            return (EntityUpdated) entityEvent;
        } else {
            return null;
        }
    }

    public EntityDeleted expand(EntityDeletedInTrans inTrans) {
        String profile = fetcher.getProfile(inTrans.getContext());
        EntityEvent entityEvent = expandGeneral(inTrans, profile);
        if (entityEvent instanceof EntityDeleted) {
            return (EntityDeleted) entityEvent;
        } else {
            return null;
        }
    }

    /**
     * Worked example: the message "[a,b]" loses its brackets to give "a,b", splits into "a" and
     * "b", and each part is unzipped and parsed as JSON. The message "[]" becomes empty and yields
     * an empty list.
     */
    private List<CachePayload> toCachePayload(OperationResult result) {
        List<CachePayload> payloadList = Collections.emptyList();
        // A non-OK result gives the shared immutable empty list, so callers must not add to what
        // this method returns.
        if (result.getCode() == OperationResult.Code.OK) {
            String raw = result.getMessage();
            // Brackets are stripped only when both are present. A message without them is split as
            // it is.
            if (raw.startsWith("[") && raw.endsWith("]")) {
                raw = raw.substring(1, raw.length() - 1);
            }
            if (!StringUtils.isEmpty(raw)) {
                String[] payloads = raw.split(",");
                // A part that fails to unzip or parse is logged and dropped, so the list can be
                // shorter than the number of comma-separated parts.
                payloadList = Arrays.stream(payloads).map(x -> {
                    try {

                        String unzip = ZipUtils.unzip(x);
                        return mapper.readValue(unzip, CachePayload.class);
                    } catch (Exception e) {
                        logger.error("{}", e);
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }
        } else {
            logger.warn("event got {}", result);
        }
        return payloadList;
    }

    /**
     * Every payload is converted with the same caller context. Payloads that yield no event are
     * skipped by the null guard in deliver.
     */
    private void deliverResult(OperationResult result, Map<String, Object> context) {
        List<CachePayload> cachePayloads = toCachePayload(result);

        cachePayloads.forEach(payload -> deliver(toEntityEvent(payload, context)));
    }

    /**
     * Renames the keys from field ids to field names using the class group. For example, {101 ->
     * "x"}, where field 101 is named "name", becomes {"name" -> "x"}. Ids the group does not know
     * are logged and left out.
     */
    private Map<String, Object> convertToStringMap(IEntityClassGroup group, Map<Long, String> data) {
        Map<String, Object> objectMap = new HashMap<>();
        data.forEach((k, v) -> {
            Optional<IEntityField> fieldOp = group.field(k);
            if (fieldOp.isPresent()) {
                IEntityField field = fieldOp.get();
                objectMap.put(field.name(), v);
            } else {
                logger.warn("Field {} is missing in {}", k, group.getEntityClass().code());
            }
        });
        return objectMap;
    }

    private void deliver(EntityEvent entityEvent) {
        if (entityEvent != null) {
            publisher.publishEvent(entityEvent);
        }
    }

    /**
     * Returns null when the class id is not positive, when the engine cannot load the class for
     * this profile, or when the event type is not one of the three handled below.
     */
    private EntityEvent toEntityEvent(CachePayload cachePayload, Map<String, Object> context) {
        EventType eventType = cachePayload.getEventType();
        String profile = fetcher.getProfile(context);
        EntityEvent event = null;
        long classId = cachePayload.getClassId();
        if (classId > 0) {
            // The engine looks the class up by its id written as a decimal string.
            Optional<IEntityClass> targetEntityClass = engine.load(Long.toString(classId), profile);
            if (targetEntityClass.isPresent()) {
                IEntityClassGroup group = engine.describe(targetEntityClass.get(), profile);
                String code = group.getEntityClass().code();
                long id = cachePayload.getId();
                switch (eventType) {
                    case ENTITY_BUILD:
                        Map<Long, String> fieldValueMapping = cachePayload.getFieldValueMapping();
                        event = new EntityCreated(code, id, convertToStringMap(group, fieldValueMapping), context);
                        break;
                    case ENTITY_DELETE:
                        fieldValueMapping = cachePayload.getFieldValueMapping();
                        event = new EntityDeleted(code, id, convertToStringMap(group, fieldValueMapping), false, context);
                        break;
                    case ENTITY_REPLACE:
                        fieldValueMapping = cachePayload.getFieldValueMapping();
                        Map<Long, String> oldFieldValueMapping = cachePayload.getOldFieldValueMapping();
                        // The old field values come first and the new ones second, each renamed to
                        // field names through the same group.
                        event = new EntityUpdated(code, id,
                                convertToStringMap(group, oldFieldValueMapping), convertToStringMap(group, fieldValueMapping), false, context);
                        break;
                }
            }
        }
        return event;
    }
}
