/*
 * Maps entity operations (prepare, create, update, replace, remove, select, changelog, replay and
 * expand) onto calls of an Akka gRPC EntityServiceClient and returns the client's asynchronous
 * results. Most methods take a request builder from the client, attach optional metadata headers
 * through appendHeader, build the protobuf message from entity classes and field tuples, and
 * invoke the builder. Batch methods turn each item into an EntityUp, merge them into one
 * EntityMultiUp with toMulti, and answer an empty batch locally with OK and zero affected rows.
 * Exceptions thrown while invoking become either an EXCEPTION result through exception or an
 * exceptionally completed future. The client, the optional lock synchronizer and one shared
 * ObjectMapper for context values are the only state, and every call reads them.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.core;

import static com.calnelor.ultraman.oqsengine.sdk.OperationResult.Code.EXCEPTION;
import static com.calnelor.ultraman.oqsengine.sdk.OperationResult.Code.OK;

import akka.grpc.javadsl.SingleResponseRequestBuilder;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponseList;
import com.calnelor.ultraman.oqsengine.sdk.EntityMultiUp;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.ReplayRequest;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.SelectByTree;
import com.calnelor.ultraman.oqsengine.sdk.TransRequest;
import com.calnelor.ultraman.oqsengine.sdk.ValueListUp;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;
import com.calnelor.ultraman.oqsengine.sdk.facade.StickySession;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.calnelor.ultraman.oqsengine.sdk.metric.ParamLog;
import com.calnelor.ultraman.oqsengine.sdk.metric.SpanLog;

import io.vavr.Tuple2;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless per call apart from the shared fields, so concurrent calls only share the client, the
 * synchronizer and the mapper.
 */
public class EntityServiceExecutor implements EntityGrpcExecutor {

    private Logger logger = LoggerFactory.getLogger(EntityServiceExecutor.class);

    /**
     * Every remote call goes through this one client; getClient hands it back whatever profile is
     * asked for.
     */
    private EntityServiceClient entityServiceClient;
    /**
     * Header names for the current remote lock; only remove and updateById send them, taking the
     * uuid and token from sync at call time.
     */
    private static String LOCK_HEADER = "lock-header";
    private static String LOCK_TOKEN = "lock-token";

    /**
     * Header carrying the simplify flag of the two select methods, always sent as the text "true"
     * or "false".
     */
    private static String SIMPLIFY = "simplify";
    /**
     * May be null; each use checks it before reading the current lock.
     */
    private RemoteMultiLockSynchronizer sync;
    /**
     * Serializes each context map into the JSON string placed in a context ValueUp.
     */
    private ObjectMapper mapper;

    /**
     * Name of the sticky-session header; when a session is given its getSticky value is sent so
     * related calls can be routed together.
     */
    private String STICKY_SESSION_HEADER = "sticky-session";

    public EntityServiceExecutor(
        EntityServiceClient entityServiceClient,
        RemoteMultiLockSynchronizer sync
    ) {
        this.entityServiceClient = entityServiceClient;

        // The mapper is built once here and reused by every build and update call.
        this.mapper = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule();
        // EmptyValue entries are written as JSON null, so a context map {"a": EmptyValue} is
        // serialized as {"a":null}.
        simpleModule.addSerializer(EmptyValue.class, new JsonSerializer<EmptyValue>() {
            @Override
            public void serialize(EmptyValue emptyValue, JsonGenerator jsonGenerator,
                                  SerializerProvider serializerProvider)
                throws IOException {
                jsonGenerator.writeNull();
            }
        });
        this.mapper.registerModule(simpleModule);

        // Storing a null synchronizer is allowed; lock headers are then never added.
        this.sync = sync;
    }

    /**
     * Adds the header only when value is non-null, otherwise returns the same builder; callers
     * must reassign the result, because addHeader hands back a builder rather than changing this
     * one.
     */
    private  <R, P> SingleResponseRequestBuilder<R, P> appendHeader(SingleResponseRequestBuilder<R, P> builder, String headerName, String value) {
        if(value != null) {
            return builder.addHeader(headerName, value);
        }

        return builder;
    }

    /**
     * Passes the message straight to the client's prepare with no headers; only a throwable raised
     * by that call is caught and turned into an EXCEPTION result.
     */
    @Override
    public CompletionStage<OperationResult> prepare(EntityUp in) {
        try {
            return entityServiceClient.prepare(in);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Sends an empty EntityUp and relies on the appid and env headers alone; these are added with
     * addHeader directly rather than appendHeader, so they are not skipped when null.
     */
    @Override
    public CompletionStage<OperationResult> prepare(String appId, String env) {
        try {
            SingleResponseRequestBuilder<EntityUp, OperationResult> prepare =
                entityServiceClient.prepare();
            prepare = prepare.addHeader("appid", appId).addHeader("env", env);
            return prepare.invoke(EntityUp.newBuilder().build());
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Reads one entity. The sticky-session header is always sent here, and transaction id and
     * profile only when non-null.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> selectOne(EntityUp entityUp,
                                                      StickySession stickySession,
                                                      @ParamLog("transId") String transId,
                                                      @ParamLog("profile") String profile) {
        SingleResponseRequestBuilder<EntityUp, OperationResult> queryResultBuilder =
            entityServiceClient.selectOne();

        if (transId != null) {
            logger.info("Query with Transaction id:{} ", transId);
        } else {
            logger.debug("Query without Transaction");
        }

        queryResultBuilder = appendHeader(queryResultBuilder, "transaction-id", transId);
        // With no session, or a session whose getSticky is null, the value "dummy" is sent, so
        // this header is never omitted for single selects.
        queryResultBuilder = appendHeader(queryResultBuilder, STICKY_SESSION_HEADER, Optional.ofNullable(stickySession).map(StickySession::getSticky).orElse("dummy"));
        queryResultBuilder = appendHeader(queryResultBuilder, "profile", profile);

        // Only invoke is guarded; building the headers happens before the try, so anything thrown
        // there reaches the caller directly.
        try {
            return queryResultBuilder.invoke(entityUp);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Removes several entities in one EntityMultiUp request; unlike remove it never sends the lock
     * headers, and like selectOne it falls back to "dummy" for the sticky session.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> removeMulti(List<EntityUp> entityUpList,
                                                   @ParamLog("isForce") boolean isForce,
                                                   @ParamLog("stickySession") StickySession stickySession,
                                                   @ParamLog("transId") String transId,
                                                   @ParamLog("profile") String profile,
                                                   @ParamLog("userDisplayName") String userDisplayName,
                                                   @ParamLog("userName") String userName) {
        SingleResponseRequestBuilder<EntityMultiUp, OperationResult> removeBuilder =
            entityServiceClient.removeMulti();

        if (transId != null) {
            logger.info("Delete with Transaction id:{} ", transId);
        } else {
            logger.debug("Delete without Transaction, but will create auto");
        }

        removeBuilder = appendHeader(removeBuilder, "transaction-id", transId);
        removeBuilder = appendHeader(removeBuilder, STICKY_SESSION_HEADER, Optional.ofNullable(stickySession).map(StickySession::getSticky).orElse("dummy"));
        removeBuilder = appendHeader(removeBuilder, "profile", profile);
        removeBuilder = appendHeader(removeBuilder, "display-name", userDisplayName);
        removeBuilder = appendHeader(removeBuilder, "username", userName);
        // The force header is present only as "true"; when isForce is false the value is null and
        // appendHeader leaves it out.
        removeBuilder = appendHeader(removeBuilder, "force", isForce ? "true" : null);

        // Must come before toMulti, which reads the first element; an empty list returns OK with
        // zero affected rows and never contacts the server.
        if(entityUpList.isEmpty()) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(OK).setAffectedRow(0).build());
        }

        try {
            return removeBuilder.invoke(toMulti(entityUpList));
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Removes one entity. The sticky header is added only when a session is given, and lock
     * headers only when a current lock exists.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> remove(EntityUp entityUp,
                                                   @ParamLog("isForce") boolean isForce,
                                                   @ParamLog("stickySession") StickySession stickySession,
                                                   @ParamLog("transId") String transId,
                                                   @ParamLog("profile") String profile,
                                                   @ParamLog("userDisplayName") String userDisplayName,
                                                   @ParamLog("userName") String userName) {
        SingleResponseRequestBuilder<EntityUp, OperationResult> removeBuilder = entityServiceClient.remove();

        if (transId != null) {
            logger.info("Delete with Transaction id:{} ", transId);
        } else {
            logger.debug("Delete without Transaction");
        }

        if(stickySession != null){
            removeBuilder = appendHeader(removeBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }
        removeBuilder = appendHeader(removeBuilder, "transaction-id", transId);
        removeBuilder = appendHeader(removeBuilder, "profile", profile);
        removeBuilder = appendHeader(removeBuilder, "display-name", userDisplayName);
        removeBuilder = appendHeader(removeBuilder, "username", userName);
        removeBuilder = appendHeader(removeBuilder, "force", isForce ? "true" : null);

        // Both lock headers come from the synchronizer's current lock info, and each is still
        // skipped by appendHeader if its own value is null.
        if(sync != null && sync.getCurrentLockInfo() != null) {
            removeBuilder = appendHeader(removeBuilder, LOCK_HEADER, sync.getCurrentLockInfo().getUuid());
            removeBuilder = appendHeader(removeBuilder, LOCK_TOKEN  , sync.getCurrentLockInfo().getToken());
        }

        // Any throwable from invoke becomes a completed future with code EXCEPTION, so callers
        // must check the result code rather than rely on failure of the future.
        try {
            return removeBuilder.invoke(entityUp);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Requires a non-empty list. Code, id, entity classes, fields and relations are copied from
     * the first element only, so every element is assumed to describe the same entity class; from
     * each element only objId and values are kept. For example, three EntityUps with objIds 1, 2
     * and 3 yield one EntityMultiUp holding three ValueListUp entries in list order.
     */
    private EntityMultiUp toMulti(List<EntityUp> entityUps) {
        EntityUp sample = entityUps.get(0);

        List<ValueListUp> valueListUp = entityUps.stream().map(x -> {
            return ValueListUp.newBuilder()
                .setObjId(x.getObjId())
                .addAllValues(x.getValuesList()).build();
        }).collect(Collectors.toList());

        return EntityMultiUp.newBuilder().setCode(sample.getCode())
            .setId(sample.getId())
            .addAllEntityClasses(sample.getEntityClassesList())
            .addAllFields(sample.getFieldsList())
            .addAllRelation(sample.getRelationList())
            .addAllValues(valueListUp)
            .build();
    }

    /**
     * Creates several entities in one request: each WrappedValueContext becomes an EntityUp with
     * its context values appended, and the list is merged by toMulti.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> buildMulti(IEntityClass entityClass, List<WrappedValueContext> valueContext,
                                                  @ParamLog("stickySession") StickySession stickySession,
                                                  @ParamLog("transId") String transId,
                                                  @ParamLog("profile") String profile) {
        SingleResponseRequestBuilder<EntityMultiUp, OperationResult> buildBuilder =
            entityServiceClient.buildMulti();

        if (transId != null) {
            logger.info("Create with Transaction id:{} ", transId);
        } else {
            logger.debug("Create without Transaction");
        }

        if(stickySession != null) {
            buildBuilder = appendHeader(buildBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }
        buildBuilder = appendHeader(buildBuilder, "transaction-id", transId);
        buildBuilder = appendHeader(buildBuilder, "profile", profile);

        // Conversion happens before the empty check, so an empty valueContext produces an empty
        // list and the request is never sent.
        List<EntityUp> entityUps = valueContext.stream().map(x -> {
            Long id = x.getId();
            List<Tuple2<IEntityField, Object>> valueTuple = x.getValueTuple();
            // Builds the regular field values for this entity from its own id and value tuples.
            EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, id, valueTuple);
            // Each context entry becomes an extra ValueUp whose contextStr holds the map as JSON.
            List<ValueUp> contextValueList = x.getContextField().stream().map(cf -> {
                String context = "";
                try {
                    context = mapper.writeValueAsString(cf._2());
                } catch (JsonProcessingException e) {
                    // On a serialization failure the warning is logged and the value is still
                    // sent, with the empty context string it started with.
                    logger.warn("cannot transform context to value");
                }

                IEntityField field = cf._1();
                return ValueUp.newBuilder()
                    .setFieldType(field.type().getType())
                    .setFieldId(field.id())
                    .setContextStr(context)
                    .setName(field.name())
                    .build();

            }).collect(Collectors.toList());

            // Context values are appended after the regular values already in the EntityUp.
            return entityUp.toBuilder().addAllValues(contextValueList).build();
        }).collect(Collectors.toList());

        // Empty input answers OK with zero affected rows without a remote call.
        if(entityUps.isEmpty()) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(OK).setAffectedRow(0).build());
        }

        try {
            return buildBuilder.invoke(toMulti(entityUps));
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Creates one entity with an optional explicit id. The regular values and the JSON context
     * values are sent together in one EntityUp.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> build(IEntityClass entityClass,
                                                  List<Tuple2<IEntityField, Object>> valueTuple,
                                                  StickySession stickySession,
                                                  @ParamLog("transId") String transId,
                                                  @ParamLog("profile") String profile,
                                                  @ParamLog("id") Long id,
                                                  List<Tuple2<IEntityField, Map<String, Object>>> contextField) {
        SingleResponseRequestBuilder<EntityUp, OperationResult> buildBuilder =
            entityServiceClient.build();

        if (transId != null) {
            logger.info("Create with Transaction id:{} ", transId);
        } else {
            logger.debug("Create without Transaction");
        }

        if(stickySession != null) {
            logger.info("Create with stick session id:{} ", stickySession.getSticky());
            buildBuilder = appendHeader(buildBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        buildBuilder = appendHeader(buildBuilder, "transaction-id", transId);
        buildBuilder = appendHeader(buildBuilder, "profile", profile);

        // Turns the entity class, id and value tuples into the protobuf message; context values
        // are added to it afterwards.
        EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, id, valueTuple);

        // Same conversion as in the batch methods: field type, id and name come from the field,
        // and the map is written as JSON through the shared mapper.
        List<ValueUp> contextValueList = contextField.stream().map(x -> {
            String context = "";
            try {
                context = mapper.writeValueAsString(x._2());
            } catch (JsonProcessingException e) {
                logger.warn("cannot transform context to value");
            }

            IEntityField field = x._1();
            return ValueUp.newBuilder()
                .setFieldType(field.type().getType())
                .setFieldId(field.id())
                .setContextStr(context)
                .setName(field.name())
                .build();

        }).collect(Collectors.toList());

        // toBuilder copies the message, so the result is reassigned rather than changed in place.
        entityUp = entityUp.toBuilder().addAllValues(contextValueList).build();

        try {
            return buildBuilder.invoke(entityUp);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Updates or replaces several entities; both modes use the replaceMulti endpoint, and only the
     * mode header tells them apart.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> updateMulti(IEntityClass entityClass, List<WrappedValueContext> valueContext,
                                                   StickySession stickySession, String transId, boolean isReplace, String profile) {
        SingleResponseRequestBuilder<EntityMultiUp, OperationResult> updateBuilder =
            entityServiceClient.replaceMulti();

        if (transId != null) {
            logger.info("{} with Transaction id:{} ", isReplace ? "ReplaceById" : "UpdateById", transId);
        } else {
            logger.debug("{} without Transaction", isReplace ? "ReplaceById" : "UpdateById");
        }

        if(stickySession != null) {
            logger.info("{} with Transaction id:{} ", isReplace ? "ReplaceById" : "UpdateById", transId);
            updateBuilder = appendHeader(updateBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        updateBuilder = appendHeader(updateBuilder, "transaction-id", transId);
        updateBuilder = appendHeader(updateBuilder, "profile", profile);
        // The mode header is "replace" when isReplace is true and left out otherwise, which the
        // server receives as a plain update.
        updateBuilder = appendHeader(updateBuilder, "mode", isReplace ? "replace" : null);

        List<EntityUp> entityUps = valueContext.stream().map(x -> {
            Long id = x.getId();
            List<Tuple2<IEntityField, Object>> valueTuple = x.getValueTuple();
            EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, id, valueTuple);
            List<ValueUp> contextValueList = x.getContextField().stream().map(cf -> {
                String context = "";
                try {
                    context = mapper.writeValueAsString(cf._2());
                } catch (JsonProcessingException e) {
                    logger.warn("cannot transform context to value");
                }

                IEntityField field = cf._1();
                return ValueUp.newBuilder()
                    .setFieldType(field.type().getType())
                    .setFieldId(field.id())
                    .setContextStr(context)
                    .setName(field.name())
                    .build();

            }).collect(Collectors.toList());

            return entityUp.toBuilder().addAllValues(contextValueList).build();
        }).collect(Collectors.toList());

        // Checked after conversion so that toMulti never sees an empty list.
        if(entityUps.isEmpty()) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(OK).setAffectedRow(0).build());
        }


        try {
            return updateBuilder.invoke(toMulti(entityUps));
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Updates or replaces one entity by id, with an optional version and the current lock headers
     * when a lock is held.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> updateById(IEntityClass entityClass,
                                                       @ParamLog("id") Long id,
                                                       List<Tuple2<IEntityField, Object>> valueTuple,
                                                       List<Tuple2<IEntityField, Map<String, Object>>> contextField,
                                                       StickySession stickySession, @ParamLog("transId") String transId, String profile,
                                                       @ParamLog("isReplace") boolean isReplace, Integer version) {

        SingleResponseRequestBuilder<EntityUp, OperationResult> updateBuilder =
            entityServiceClient.replace();

        if (transId != null) {
            logger.info("{} with Transaction id:{} ", isReplace ? "ReplaceById" : "UpdateById", transId);
        } else {
            logger.debug("{} without Transaction", isReplace ? "ReplaceById" : "UpdateById");
        }

        if(stickySession != null) {
            logger.info("{} with sticky-session id:{} ", isReplace ? "ReplaceById" : "UpdateById", stickySession.getSticky());
            updateBuilder = appendHeader(updateBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        updateBuilder = appendHeader(updateBuilder, "transaction-id", transId);
        updateBuilder = appendHeader(updateBuilder, "profile", profile);
        // As in updateMulti, leaving this header out is what selects update rather than replace.
        updateBuilder = appendHeader(updateBuilder, "mode", isReplace ? "replace" : null);

        if(sync != null && sync.getCurrentLockInfo() != null) {
            updateBuilder = appendHeader(updateBuilder, LOCK_HEADER, sync.getCurrentLockInfo().getUuid());
            updateBuilder = appendHeader(updateBuilder, LOCK_TOKEN  , sync.getCurrentLockInfo().getToken());
        }

        EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, id, valueTuple);
        // The version is set only when given, so a null version leaves the message's default
        // untouched.
        if (version != null){
            entityUp = entityUp.toBuilder().setVersion(version).build();
        }

        List<ValueUp> contextValueList = contextField.stream().map(x -> {
            String context = "";
            try {
                context = mapper.writeValueAsString(x._2());
            } catch (JsonProcessingException e) {
                logger.warn("cannot transform context to value");
            }

            IEntityField field = x._1();
            return ValueUp.newBuilder()
                .setFieldType(field.type().getType())
                .setFieldId(field.id())
                .setContextStr(context)
                .setName(field.name())
                .build();

        }).collect(Collectors.toList());

        // Context values follow the regular values and the version set above.
        entityUp = entityUp.toBuilder().addAllValues(contextValueList).build();


        try {
            return updateBuilder.invoke(entityUp);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Applies the same new values to every entity matching the condition; no lock headers are sent
     * here.
     */
    @Override
    public CompletionStage<OperationResult> updateByCondition(IEntityClass entityClass,
                                                              SelectByCondition selectByCondition,
                                                              List<Tuple2<IEntityField, Object>> valueTuple,
                                                              StickySession stickySession,
                                                              String transId, String profile, boolean isReplace) {
        SingleResponseRequestBuilder<SelectByCondition, OperationResult> updateBuilder =
            entityServiceClient.replaceByCondition();

        if (transId != null) {
            logger.info("{} with Transaction id:{} ", isReplace ? "ReplaceById" : "UpdateById", transId);
        } else {
            logger.debug("{} without Transaction", isReplace ? "ReplaceById" : "UpdateById");
        }

        if(stickySession != null) {
            logger.info("{} with sticky-session id:{} ", isReplace ? "ReplaceById" : "UpdateById", stickySession);
            updateBuilder = appendHeader(updateBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        updateBuilder = appendHeader(updateBuilder, "transaction-id", transId);
        updateBuilder = appendHeader(updateBuilder, "profile", profile);
        updateBuilder = appendHeader(updateBuilder, "mode", isReplace ? "replace" : null);

        // The id 0L only fills the id slot; this EntityUp carries the new field values, not a
        // target row.
        EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, 0L, valueTuple);

        // The values are carried inside the condition message, replacing any entity it already
        // held.
        selectByCondition = selectByCondition.toBuilder().setEntity(entityUp).build();

        try {
            return updateBuilder.invoke(selectByCondition);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * The profile argument is not used; the single configured client is returned.
     */
    @Override
    public EntityServiceClient getClient(String profile) {
        return entityServiceClient;
    }

    /**
     * Queries by a base condition plus an optional tree; the simplify header is always present,
     * for example "false" when isSimplify is false.
     */
    @SpanLog
    @Override
    public CompletionStage<OperationResult> selectByConditions(@ParamLog("baseCondition") SelectByCondition selectByCondition,
                                                               @ParamLog("treeCondition") SelectByTree tree,
                                                               StickySession stickySession,
                                                               @ParamLog("transId") String transId,
                                                               @ParamLog("profile") String profile,
            @ParamLog("simplify") boolean isSimplify) {
        SingleResponseRequestBuilder<SelectByCondition, OperationResult> searchBuilder =
            entityServiceClient.selectByConditions();

        if (transId != null) {
            logger.info("SelectByConditions with Transaction id:{} ", transId);
        } else {
            logger.debug("SelectByConditions without Transaction");
        }

        if(stickySession != null){
            logger.info("SelectByConditions with sticky session id:{} ", stickySession);
            searchBuilder = appendHeader(searchBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        searchBuilder = appendHeader(searchBuilder, "transaction-id", transId);
        searchBuilder = appendHeader(searchBuilder, "profile", profile);
        searchBuilder = appendHeader(searchBuilder, SIMPLIFY, Boolean.toString(isSimplify));

        // With a null tree the condition is sent unchanged; otherwise a copy carrying the tree is
        // sent.
        if (tree != null) {
            selectByCondition = selectByCondition.toBuilder().setTree(tree).build();
        }
        try {
            return searchBuilder.invoke(selectByCondition);

        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Wraps a throwable into an already completed future with code EXCEPTION; the message is empty
     * when the throwable or its message is null, so the result always carries a message string.
     */
    private CompletableFuture<OperationResult> exception(Throwable throwable) {
        return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(EXCEPTION)
            .setMessage(Optional.ofNullable(throwable).map(Throwable::getMessage)
                .orElse("")).build());
    }

    /**
     * Sends a tree filter directly to selectByTreeFilter, with the same sticky, transaction,
     * profile and simplify headers as selectByConditions.
     */
    @Override
    public CompletionStage<OperationResult> selectByTree(SelectByTree selectByTree,
                                                         StickySession stickySession,
                                                         String transId,
                                                         String profile,
            boolean isSimplify) {

        SingleResponseRequestBuilder<SelectByTree, OperationResult> requestBuilder =
            entityServiceClient.selectByTreeFilter();

        if (transId != null) {
            logger.info("findRecordsByCondition with Transaction id:{} ", transId);
        } else {
            logger.debug("SelectByConditions without Transaction");
        }

        if(stickySession != null){
            logger.info("findRecordsByCondition with sticky session id:{} ", stickySession);
            requestBuilder = appendHeader(requestBuilder, STICKY_SESSION_HEADER, stickySession.getSticky());
        }

        requestBuilder = appendHeader(requestBuilder, "transaction-id", transId);
        requestBuilder = appendHeader(requestBuilder, "profile", profile);
        // Boolean.toString means the flag is always sent, as "true" or "false".
        requestBuilder = appendHeader(requestBuilder, SIMPLIFY, Boolean.toString(isSimplify));

        try {
            return requestBuilder.invoke(selectByTree);

        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Fetches the changelog list with no headers; its response type is not OperationResult, so a
     * failure is returned as an exceptionally completed future instead of an EXCEPTION code.
     */
    @Override
    public CompletionStage<ChangelogResponseList> getChangelogList(ChangelogRequest changelogRequest) {
        SingleResponseRequestBuilder<ChangelogRequest, ChangelogResponseList> builder =
            entityServiceClient.changelogList();

        try {
            return builder.invoke(changelogRequest);
        } catch (Throwable throwable) {
            // The raw CompletableFuture is completed with the throwable, and callers see it when
            // they join or compose the stage.
            CompletableFuture completableFuture = new CompletableFuture();
            completableFuture.completeExceptionally(throwable);
            return completableFuture;
        }
    }

    /**
     * Sends a replay request with no headers; failures become an EXCEPTION result like the entity
     * methods.
     */
    @Override
    public CompletionStage<OperationResult> replay(ReplayRequest replayRequest) {
        SingleResponseRequestBuilder<ReplayRequest, OperationResult> builder =
            entityServiceClient.replay();

        try {
            return builder.invoke(replayRequest);
        } catch (Throwable throwable) {
            return exception(throwable);
        }
    }

    /**
     * Counts changelog entries; as with getChangelogList, a failure ends as an exceptionally
     * completed future.
     */
    @Override
    public CompletionStage<ChangelogCountResponse> getChangelogCount(ChangelogCountRequest request) {
        SingleResponseRequestBuilder<ChangelogCountRequest, ChangelogCountResponse> builder =
            entityServiceClient.changelogCount();

        try {
            return builder.invoke(request);
        } catch (Throwable throwable) {
            CompletableFuture completableFuture = new CompletableFuture();
            completableFuture.completeExceptionally(throwable);
            return completableFuture;
        }
    }

    /**
     * Calls expand directly with no headers; although it returns OperationResult, a throwable is
     * passed on as an exceptionally completed future, unlike the other OperationResult methods.
     */
    @Override
    public CompletionStage<OperationResult> expand(TransRequest trans) {
        try {
            return entityServiceClient.expand(trans);
        } catch (Throwable throwable) {
            CompletableFuture completableFuture = new CompletableFuture();
            completableFuture.completeExceptionally(throwable);
            return completableFuture;
        }
    }
}
