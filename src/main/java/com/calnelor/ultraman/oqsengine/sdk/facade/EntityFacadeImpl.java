/*
 * Implements the entity facade on top of a remote entity executor. It covers create, batch create,
 * update, replace, delete, single and conditional queries, and changelog and replay calls. Create
 * and update calls read the transaction id, sticky session and profile from the caller's context
 * map, turn the body into field/value tuples through the transformer pipeline, and send them
 * through entityServiceExecutor. The returned OperationResult becomes an Either whose left side
 * carries a result status and whose right side carries the value. After a successful write an
 * *InTrans event is published at once, and the plain event is either published (no transaction) or
 * cached on eventFacade under the transaction id. Queries pass through the same pipeline, gain
 * permission conditions from a rule provider when that is enabled, and fetch many-to-one and
 * one-to-one related records in follow-up queries that are merged into the main rows.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.data.auth.dto.Category;
import com.calnelor.tenant.data.auth.dto.RuleDTO;
import com.calnelor.tenant.data.auth.dto.Status;
import com.calnelor.tenant.data.auth.exception.ClientRuleException;
import com.calnelor.tenant.data.auth.store.ClientDataRuleProvider;
import com.calnelor.ultraman.datarule.core.provider.IDataRuleProvider;
import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;
import com.calnelor.ultraman.oqsengine.pojo.constants.SystemField;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Formula;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.GeneralRecord;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponse;
import com.calnelor.ultraman.oqsengine.sdk.ConditionsUp;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldConditionUp;
import com.calnelor.ultraman.oqsengine.sdk.FieldUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.QueryFieldsUp;
import com.calnelor.ultraman.oqsengine.sdk.ReplayRequest;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.SelectByTree;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityCreated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityCreatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityDeleted;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityDeletedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiCreated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiCreatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiDeleted;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiDeletedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiUpdated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityMultiUpdatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityUpdated;
import com.calnelor.ultraman.oqsengine.sdk.event.EntityUpdatedInTrans;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.exception.FastFailException;
import com.calnelor.ultraman.oqsengine.sdk.exception.HalfSuccessException;
import com.calnelor.ultraman.oqsengine.sdk.exception.PermissionFatalException;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.MultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateResult;
import com.calnelor.ultraman.oqsengine.sdk.fetcher.DataFetcher;
import com.calnelor.ultraman.oqsengine.sdk.fetcher.DataFetcherFactory;
import com.calnelor.ultraman.oqsengine.sdk.metric.SpanLog;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.OrCheckVisitor;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.BinaryTreeNode;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.builder.TreeBuilder;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.dsl.ConditionNode;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityGrpcExecutor;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceExecutor;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.ultraman.oqsengine.sdk.service.core.TransformerPipeline;
import com.calnelor.ultraman.oqsengine.sdk.service.core.WrappedValueContext;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.tracing.TraceHelper;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.calnelor.ultraman.oqsengine.sdk.util.CompletableFutureUtils;
import com.calnelor.ultraman.oqsengine.sdk.util.ConditionPrinter;
import com.calnelor.ultraman.oqsengine.sdk.util.iterator.LazyFetchIterator;
import com.calnelor.ultraman.oqsengine.sdk.utils.RelTreeHelper;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.Span;
import io.opentracing.Tracer;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Callers pass a context map on every call, and getTransId, getStickySession, getProfile and
 * isSimplify read it. A non-empty transaction id switches event handling from immediate publishing
 * to caching on eventFacade.
 */
public class EntityFacadeImpl implements EntityFacade {
    /**
     * Message used when a create reply carries neither a returned record nor any ids; it is thrown
     * as a RuntimeException inside the reply stage.
     */
    public static final String CREATE_NO_ID = "未获得创建结果";
    /**
     * Message attached to NOT_FOUND results when a lookup by id or a replay returns no rows.
     */
    public static final String MISSING_RECORD = "未查询到记录";
    /**
     * SLF4J template with three placeholders: the operation name, the entity class code, and the
     * id or id list that affected no rows.
     */
    public static final String NO_AFFECTED_ROW = "{} NO AFFECTED ROW ENTITY:{}:{}";
    public static final String HALF_SUCCESS = "HALF_SUCCESS";
    /**
     * Fields whose config reports this calculate type get a per-field context from
     * prepareFieldContext, which is sent alongside create and update values.
     */
    private static final int FUNC_TYPE = 2;
    /**
     * Key used to find an explicit object id in bodies and tuples, to build id conditions for
     * single lookups, and to locate the id field of related classes.
     */
    private static final String ID_FIELD = "id";
    /**
     * Page size for queryIterate. A fetched page that is shorter than this, or empty, ends
     * iteration, and the page-counter variant asks for ranges of this size.
     */
    private static final int QUERY_STEP = 1000;
    /**
     * doBatchCreate cuts the body stream into non-overlapping windows of this many bodies and
     * sends each window as one buildMulti call. For example, 2500 bodies go out as windows of
     * 1000, 1000 and 500.
     */
    private static final int batchWindow = 1000;
    /**
     * Transaction timeout in milliseconds passed to transactionManager for batch creates that open
     * their own transaction: 10 * 60 * 1000 = 600000.
     */
    private final int defaultTimeout = 10 * 60 * 1000;
    /**
     * The logger is keyed to the EntityFacade interface rather than this class, so log
     * configuration for that name applies here.
     */
    private Logger logger = LoggerFactory.getLogger(EntityFacade.class);
    /**
     * Carries every remote call. The first constructor passes an EntityServiceExecutor into this
     * slot, so that type must be assignable to EntityGrpcExecutor.
     */
    private EntityGrpcExecutor entityServiceExecutor;
    /**
     * Ten-thread pool, created in the constructor, that runs each createMulti call. Tasks beyond
     * ten queue on it, and shutdown() stops it.
     */
    private ExecutorService fixedTempleExecutorService;
    @Autowired(required = false)
    private Tracer tracer;
    @Autowired(required = false)
    private IDataRuleProvider dataRuleProvider;
    @Autowired(required = false)
    private ClientDataRuleProvider clientDataRuleProvider;
    @Autowired(required = false)
    private ProfileFetcher fetcher;
    @Autowired(required = false)
    private ConditionPrinter printer;
    @Autowired
    private TreeBuilder treeBuilder;
    /**
     * Supplies the DataFetcher that resolves formula argument names against the body and the
     * context.
     */
    private DataFetcherFactory dataFetcherFactory;
    /**
     * Converts values in both directions. Request bodies become field tuples on the value side,
     * and query expressions are rewritten on the query side before they become conditions.
     */
    private TransformerPipeline transformerPipeline;
    /**
     * Receives every event through publish(). When it is null, events are neither built nor sent.
     */
    private ApplicationEventPublisher publisher;

    /**
     * Supplies the force flag for deletes and the permission switch. It also supplies the
     * compatibility line and skip-none-exists options used when expressions become conditions.
     */
    private ExecutionConfig executionConfig;

    /**
     * Loads entity classes and describes them per profile into the IEntityClassGroup used for
     * record conversions.
     */
    private IEntityClassEngine entityClassEngine;

    /**
     * Optional. It holds plain events cached per transaction id, and it receives deliver(txId,
     * context) for writes whose reply carries ids only.
     */
    private EventFacade eventFacade;

    /**
     * Parses failure details out of result messages in getFailedMap and getListFailedMap.
     */
    private ObjectMapper mapper;
    /**
     * Runs the reply-handling continuations of most remote calls.
     */
    private ExecutorService executorService;
    @Autowired
    private ExecutorService extraWaitingExecutorService;

    @Autowired
    private ContextService contextService;

    @Autowired
    private OqsTransactionManager transactionManager;

    /**
     * Base retry policy for the legacy rule fetch: it waits 500 ms between attempts and retries
     * only failures whose cause is an IOException.
     */
    private RetryConfig permissionRetryConfig;

    @Value("${xplat.oqsengine.sdk.tenant.retry:10}")
    private int maxAttempts = 10;

    /**
     * When true, any failure of the legacy rule fetch becomes a PermissionFatalException before
     * retry is considered.
     */
    @Value("${xplat.oqsengine.sdk.tenant.failOnEx:false}")
    private boolean failOnEx = false;

    /**
     * When true, a ClientRuleException caused by an IOException in the legacy rule fetch is fatal
     * instead of retried.
     */
    @Value("${xplat.oqsengine.sdk.tenant.failOnIOEx:false}")
    private boolean failOnIOEx = false;

    /**
     * Leaves eventFacade and publisher null. Events are therefore dropped and not cached until
     * setPublisher and setEventFacade are called.
     */
    public EntityFacadeImpl(IEntityClassEngine entityClassEngine,
                            EntityServiceExecutor entityServiceExecutor,
                            TransformerPipeline transformerPipeline,
                            ExecutionConfig executionConfig,
                            ExecutorService executorService, ObjectMapper objectMapper, DataFetcherFactory dataFetcherFactory) {
        this(entityClassEngine, entityServiceExecutor, transformerPipeline, executionConfig, null, null, executorService, objectMapper, dataFetcherFactory);
    }

    /**
     * Stores the collaborators, builds the base permission retry policy and starts the
     * batch-create pool. The tracer, rule providers, fetcher, printer, and the autowired executor
     * and services arrive later through injection or setters.
     */
    public EntityFacadeImpl(IEntityClassEngine entityClassEngine,
                            EntityGrpcExecutor entityServiceExecutor,
                            TransformerPipeline transformerPipeline,
                            ExecutionConfig executionConfig,
                            EventFacade eventFacade,
                            ApplicationEventPublisher publisher,
                            ExecutorService executorService,
                            ObjectMapper objectMapper, DataFetcherFactory dataFetcherFactory) {
        this.entityServiceExecutor = entityServiceExecutor;
        this.transformerPipeline = transformerPipeline;
        this.publisher = publisher;
        this.executionConfig = executionConfig;
        this.entityClassEngine = entityClassEngine;
        this.eventFacade = eventFacade;
        this.executorService = executorService;
        this.mapper = objectMapper;
        this.dataFetcherFactory = dataFetcherFactory;

        // The predicate accepts only exceptions whose direct cause is an IOException. A bare
        // IOException, or one nested deeper, is not retried.
        this.permissionRetryConfig = RetryConfig.custom()
                .maxAttempts(maxAttempts)
                .waitDuration(Duration.ofMillis(500))
                .retryOnException(x -> x != null && x.getCause() instanceof IOException)
                .build();

        fixedTempleExecutorService = Executors.newFixedThreadPool(10);
    }

    /**
     * Stops only the batch-create pool. Queued createMulti tasks still run, but later createMulti
     * calls are rejected by the pool.
     */
    public void shutdown() {
        fixedTempleExecutorService.shutdown();
    }

    public void setPublisher(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    public void setTransactionManager(OqsTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    @Override
    public IEntityClassEngine getEntityClassEngine() {
        return entityClassEngine;
    }

    @Override
    public ProfileFetcher getFetcher() {
        return fetcher;
    }

    public void setFetcher(ProfileFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Asks the server for one page of changelog entries of an object, with isSelf forwarded as
     * given. Because exceptionally follows thenApplyAsync, both a failed call and a failure in the
     * mapping step end as a left exception status.
     */
    public CompletionStage<Either<ResultStatus, List<ChangelogResponse>>> getChangelogList(long objId, long entityClassId, boolean isSelf, int pageNo, int pageSize) {
        return this.entityServiceExecutor.getChangelogList(ChangelogRequest.newBuilder()
                .setObjId(objId)
                .setEntityClassId(entityClassId)
                .setIsSelf(isSelf)
                .setPageNo(pageNo)
                .setPageSize(pageSize)
                .build()).thenApplyAsync(x -> {
            return Either.<ResultStatus, List<ChangelogResponse>>right(x.getResponseList());
        }, executorService).exceptionally(t -> {
            return Either.left(ResultStatus.exception(t));
        });
    }

    /**
     * Asks the server to rebuild an object as it stood at the given version. The first returned
     * entity is converted through toResult, the same post-transformation findOneById uses.
     */
    public CompletionStage<Either<ResultStatus, Record>> replay(long objId,
                                                                IEntityClassGroup group,
                                                                long version,
                                                                boolean isSelf) {
        return this.entityServiceExecutor.replay(ReplayRequest.newBuilder()
                .setEntityClassId(group.getEntityClass().id())
                .setObjId(objId)
                .setIsSelf(isSelf)
                .setVersion(version)
                .build()).thenApplyAsync(queryResult -> {
            // Only an OK code reads rows. Any other code becomes a left exception status carrying
            // the server message.
            if (queryResult.getCode() == OperationResult.Code.OK) {
                // With a positive total, a conversion failure or an empty converted list ends as a
                // left exception status. A total of zero ends as NOT_FOUND.
                if (queryResult.getTotalRow() > 0) {
                    try {
                        List<Record> records = toResult(group, queryResult.getQueryResultList(), queryResult.getIdsList());
                        // sometime the result will goes away because the post-transform
                        if (records.size() > 0) {
                            return Either.<ResultStatus, Record>right(records.get(0));
                        } else {
                            throw new RuntimeException("Result goes away after post-transformer");
                        }
                    } catch (Exception ex) {
                        return Either.left(ResultStatus.exception(ex));
                    }
                }
                return Either.left(ResultStatus.from(ResultStatus.OriginStatus.NOT_FOUND, MISSING_RECORD));
            }
            return Either.<ResultStatus, Record>left(ResultStatus.exception(queryResult.getMessage()));
        }, executorService);
    }

    /**
     * Counts changelog entries for several objects of one class in a single request. Failures
     * become a left exception status.
     */
    public CompletionStage<Either<ResultStatus, ChangelogCountResponse>> getChangelogCount(long entityClassId, List<Long> ids) {
        CompletionStage<ChangelogCountResponse> changelogCount = this.entityServiceExecutor.getChangelogCount(ChangelogCountRequest.newBuilder()
                .setEntityClassId(entityClassId)
                .addAllObjId(ids)
                .build());

        return changelogCount.thenApplyAsync(x -> {
            return Either.<ResultStatus, ChangelogCountResponse>right(x);
        }, executorService).exceptionally(x -> {
            return Either.left(ResultStatus.exception(x));
        });
    }

    /**
     * Forwards metadata-module events to the class engine unchanged.
     */
    @Override
    public void onEvent(MetadataModulePreparedEvent prepareResultEvent) {
        this.entityClassEngine.onEvent(prepareResultEvent);
    }

    /**
     * Sends the class definition to the server. The identity thenApplyAsync moves the caller's
     * continuation onto executorService.
     */
    @Override
    public CompletionStage<OperationResult> prepare(IEntityClass entityClass) {
        return this.entityServiceExecutor.prepare(IEntityClassHelper.toEntityUp(entityClass)).thenApplyAsync(x -> x, executorService);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String profile) {
        return entityClassEngine.load(boId, profile);
    }

    /**
     * The version-pinned variants pass the version straight to the engine.
     */
    public Optional<IEntityClass> load(String boId, String profile, String version) {
        return entityClassEngine.load(boId, profile, version);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode, String profile) {
        return entityClassEngine.loadByCode(boCode, profile);
    }

    public Optional<IEntityClass> loadByCode(String boCode, String profile, String version) {
        return entityClassEngine.loadByCode(boCode, profile, version);
    }

    /**
     * The event is built lazily, so no event object is created when no publisher is set.
     */
    private void publish(Supplier<Object> eventSupplier) {
        if (publisher != null) {
            publisher.publishEvent(eventSupplier.get());
        }
    }

    /**
     * *InTrans builders are published right after a write. The builders without that suffix are
     * published at once only outside a transaction and are otherwise cached on eventFacade. This
     * overload carries no record data and is used when the reply holds only txId and version.
     */
    public EntityDeletedInTrans buildDeleteEvent(IEntityClass entityClass, Long id, Long txId, Long version, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityDeletedInTrans(id, txId, version, code, context);
    }

    /**
     * isInMulti marks whether the delete came from deleteMulti (true) or deleteOne (false).
     */
    public EntityDeleted buildTransDeleteEvent(IEntityClass entityClass, Long id, Map<String, Object> dataMap, boolean isInMulti, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityDeleted(code, id, dataMap, isInMulti, context);
    }

    public EntityDeletedInTrans buildDeleteEvent(IEntityClass entityClass, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityDeletedInTrans(id, txId, version, code, data, context);
    }


    /**
     * Version 0 is passed when the reply returned the record itself. The ids-only branch passes
     * the txId and version read from the reply.
     */
    public EntityCreatedInTrans buildCreatedEvent(IEntityClass entityClass, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityCreatedInTrans(code, id, txId, version, data, context);
    }

    /**
     * Each (before, after) pair goes through combine, so the after map is the full merged state
     * rather than only the changed values.
     */
    public EntityMultiUpdatedInTrans buildMultiUpdatedEvent(IEntityClass entityClass, List<Tuple2<Map<String, Object>, Map<String, Object>>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiUpdatedInTrans(code, combine(data), context);
    }

    /**
     * Same pairing as buildMultiUpdatedEvent, used for the plain multi-update event.
     */
    public EntityMultiUpdated buildTransMultiUpdatedEvent(IEntityClass entityClass, List<Tuple2<Map<String, Object>, Map<String, Object>>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiUpdated(code, combine(data), context);
    }

    public EntityMultiDeletedInTrans buildMultiDeletedEvent(IEntityClass entityClass, List<Map<String, Object>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiDeletedInTrans(code, data, context);
    }

    public EntityMultiDeleted buildTransMultiDeletedEvent(IEntityClass entityClass, List<Map<String, Object>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiDeleted(code, data, context);
    }

    /**
     * Multi-create events carry the maps of the records the server returned, one per created row.
     */
    public EntityMultiCreatedInTrans buildMultiCreatedEvent(IEntityClass entityClass, List<Map<String, Object>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiCreatedInTrans(code, data, context);
    }

    public EntityMultiCreated buildTransMultiCreatedEvent(IEntityClass entityClass, List<Map<String, Object>> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityMultiCreated(code, data, context);
    }

    public EntityCreated buildTransCreatedEvent(IEntityClass entityClass, Long id, Map<String, Object> data, boolean isInMulti, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityCreated(code, id, data, isInMulti, context);
    }

    /**
     * Keys that keep their old value when an update sends them empty. Every other key sent empty
     * is dropped from the combined map.
     */
    private final String[] IMMUTABLE_KEY = {
            SystemField.TENANT_ID.getName(),
            SystemField.CREATE_TIME.getName(),
            SystemField.CREATE_USER_NAME.getName(),
            SystemField.TENANT_CODE.getName()};

    /**
     * Builds the after-state of an update from a copy of newData. For each old key, the old value
     * is kept when the key was not sent or was sent as null. A key sent empty ("" or the
     * EmptyValue text) is dropped unless it is in IMMUTABLE_KEY, which keeps the old value;
     * returning null from compute removes the key. Example: old {name:x, note:y, tenant id key:5}
     * and new {note:"", tenant id key:""} give {name:x, tenant id key:5}. Keys present only in
     * newData pass through unchanged, even when empty.
     */
    private Map<String, Object> combine(Map<String, Object> data, Map<String, Object> newData) {
        Map<String, Object> targetMap = new HashMap<>(newData);
        data.forEach((k, v) -> {
            targetMap.compute(k, (key, newValue) -> {
                if (newValue == null) {
                    return v;
                }

                if (newValue.equals("") || newValue.equals(EmptyValue.emptyValue.toString())) {
                    // The key comparison ignores case, so a differently cased immutable key still
                    // keeps its old value.
                    if (Arrays.stream(IMMUTABLE_KEY).anyMatch(x -> x.equalsIgnoreCase(key))) {
                        return v;
                    } else {
                        // use null to override empty value.
                        return null;
                    }
                }
                return newValue;
            });
        });
        return targetMap;
    }

    /**
     * Keeps each before map as is and replaces the after map with the combined one.
     */
    private List<Tuple2<Map<String, Object>, Map<String, Object>>> combine(List<Tuple2<Map<String, Object>, Map<String, Object>>> dataTuple) {
        return dataTuple.stream().map(tuple -> {
            Map<String, Object> before = tuple._1;
            Map<String, Object> afterChange = tuple._2;
            return Tuple.of(before, combine(before, afterChange));
        }).collect(Collectors.toList());
    }

    public EntityUpdatedInTrans buildUpdatedEvent(IEntityClass entityClass, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> context) {
        String code = entityClass.code();
        return new EntityUpdatedInTrans(code, id, txId, version, data, context);
    }

    /**
     * The stored old map stays as the before state, and the after state is combine(data, newData).
     */
    public EntityUpdatedInTrans buildUpdatedEvent(IEntityClass entityClass, Long id, Long txId, Long version, Map<String, Object> data, Map<String, Object> newData, Map<String, Object> context) {
        String code = entityClass.code();
        Map<String, Object> combinedNewData = combine(data, newData);
        return new EntityUpdatedInTrans(code, id, txId, version, data, combinedNewData, context);
    }

    public EntityUpdated buildTransUpdatedEvent(IEntityClass entityClass, Long id, Map<String, Object> data, Map<String, Object> newData, boolean isInMulti, Map<String, Object> context) {
        String code = entityClass.code();
        Map<String, Object> combinedNewData = combine(data, newData);
        return new EntityUpdated(code, id, data, combinedNewData, isInMulti, context);
    }

    /**
     * Reads the transaction id stored under the TRANSACTION_KEY name. Callers parse it with
     * Long.parseLong, so whenever it is present it must hold a decimal number.
     */
    public String getTransId(Map<String, Object> context) {
        return (String) context.get(ContextKeys.StringKeys.TRANSACTION_KEY.name());
    }

    /**
     * Builds a StickySession from the STICKY_SESSION entry, or returns null when the entry is
     * absent.
     */
    public StickySession getStickySession(Map<String, Object> context) {
        return Optional.ofNullable(context.get(OqsTransactionManager.StickySession.STICKY_SESSION.name()))
                .map(x -> (String) x).map(StickySession::new).orElse(null);
    }

    /**
     * A missing "simplify" entry means false. The flag is forwarded to the select calls.
     */
    public Boolean isSimplify(Map<String, Object> context) {
        return Optional.ofNullable(context.get("simplify"))
                .map(x -> (Boolean) x)
                .orElse(false);
    }

    private String getUserDisplayName(Map<String, Object> context) {
        return (String) context.get(ContextKeys.StringKeys.USER_DISPLAYNAME.name());
    }

    private String getUserName(Map<String, Object> context) {
        return (String) context.get(ContextKeys.StringKeys.USERNAME.name());
    }

    private String getRelations(Map<String, Object> context) {
        return (String) context.get("relations");
    }

    /**
     * Logs the failure and turns it into a left result through the given transformer. A
     * HalfSuccessException cause is rethrown wrapped in CompletionException, so the returned stage
     * fails instead of carrying a left value. The cause is checked because exceptionally normally
     * receives the CompletionException wrapper of a failed dependent stage.
     */
    public <T, R extends ResultStatus> CompletionStage<Either<R, T>> handleException(CompletionStage<Either<R, T>> result, Function<Throwable, R> transformer) {
        return result.exceptionally(throwable -> {
            logger.error("Got Error {}", throwable);
            if (throwable.getCause() instanceof HalfSuccessException) {
                // thrown the exception to upper layer.
                throw new CompletionException(throwable.getCause());
            }
            return Either.left(transformer.apply(throwable));
        });
    }

    /**
     * Maps field name to value. The three-argument collect with HashMap::put accepts null values,
     * which Collectors.toMap would reject with a NullPointerException. Null tuples are skipped,
     * and a repeated name keeps the last value.
     */
    private Map<String, Object> getMapFromTuple(List<Tuple2<IEntityField, Object>> tupleList) {
        return tupleList.stream().filter(Objects::nonNull)
                .collect(HashMap::new,
                        (m, v) -> m.put(v._1.name(), v._2),
                        HashMap::putAll);
    }

    /**
     * Returns the first non-null value of the id field parsed as a long, or null when the tuples
     * have no id. For example, a tuple (id, "42") gives 42, while non-numeric text throws
     * NumberFormatException.
     */
    private Long findObjId(List<Tuple2<IEntityField, Object>> tupleList) {
        return tupleList.stream().filter(x -> {
            IEntityField field = x._1;
            return ID_FIELD.equals(field.name());
        }).map(x -> {
            return x._2 == null ? null : Long.parseLong(x._2.toString());
        }).filter(Objects::nonNull).findAny().orElse(null);
    }

    /**
     * Update bodies must carry the id as a Number or a numeric String. A missing id (null) or any
     * other type throws, which makes updateMulti fail synchronously before any request is sent.
     */
    private Long findObjId(Map<String, Object> body) {
        Object id = body.get(ID_FIELD);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        } else if (id instanceof String) {
            return Long.parseLong(id.toString());
        } else {
            throw new RuntimeException("Error type for id");
        }
    }

    /**
     * Builds the context a formula field needs. A field without a formula gets an empty map. When
     * at least one argument name is non-empty, each argument is fetched through a DataFetcher over
     * body and context; for example, arguments [price, qty] give two entries keyed price and qty.
     * When every argument is empty, the map is the whole body plus the whole context, and context
     * values win on equal keys.
     */
    Map<String, Object> prepareFieldContext(IEntityField field, Map<String, Object> body, Map<String, Object> currentContext) {
        Map<String, Object> map = new HashMap<>();
        Formula formula = field.config().getFormula();
        if (formula != null) {
            List<String> arguments = formula.getArguments();
            if (arguments != null && !arguments.stream().allMatch(x -> StringUtils.isEmpty(x))) {
                DataFetcher dataFetcher = dataFetcherFactory.getDataFetcher(body, currentContext);
                arguments.stream().forEach(x -> {
                    Object fetchResult = dataFetcher.fetch(x);
                    map.put(x, fetchResult);
                });
            } else {
                // keep all
                map.putAll(body);
                map.putAll(currentContext);
            }
        }
        return map;
    }

    /**
     * Parses the server's origin status name. valueOf throws IllegalArgumentException for an
     * unknown name and NullPointerException for null, and both are caught here. The fallback is
     * SUCCESS for an OK code and UNKNOWN for any other code.
     */
    private ResultStatus.OriginStatus getOriginStatus(OperationResult operationResult) {
        String originStatusString = operationResult.getOriginStatus();
        ResultStatus.OriginStatus originStatus;
        try {
            originStatus = ResultStatus.OriginStatus.valueOf(originStatusString);
        } catch (Exception ex) {
            if (operationResult.getCode() == OperationResult.Code.OK) {
                originStatus = ResultStatus.OriginStatus.SUCCESS;
            } else {
                originStatus = ResultStatus.OriginStatus.UNKNOWN;
            }
        }
        return originStatus;
    }

    /**
     * Reads the message as a JSON object of string to string, such as {"name":"required"}. A
     * message that is not such JSON is logged at warn level and yields an empty map, never null.
     */
    private Map<String, String> getFailedMap(OperationResult result) {
        String leftJson = result.getMessage();
        Map<String, String> failedMap = null;
        try {
            failedMap = mapper.readValue(leftJson, new TypeReference<Map<String, String>>() {
            });
        } catch (JsonProcessingException e) {
            logger.warn("{}", e.getMessage());
        }
        return Optional.ofNullable(failedMap).orElseGet(Collections::emptyMap);
    }

    /**
     * Reads the message as a MultiResult JSON document and returns its failed map list. A parse
     * failure or a missing list gives an empty list.
     */
    private List<Map<String, String>> getListFailedMap(OperationResult result) {
        String leftJson = result.getMessage();
        List<Map<String, String>> failedMap = null;
        try {
            MultiResult multiResult = mapper.readValue(leftJson, new TypeReference<MultiResult>() {
            });
            failedMap = multiResult.getFailedMapList();
        } catch (JsonProcessingException e) {
            logger.warn("{}", e.getMessage());
        }
        return Optional.ofNullable(failedMap).orElseGet(Collections::emptyList);
    }

    /**
     * Creates one entity. It converts the body to tuples, takes an explicit id if the body has
     * one, adds formula contexts and sends one build request. The right side is the new id.
     * HALF_SUCCESS still returns left with the id and the failure map, and any other non-success
     * code returns left with id 0.
     */
    @Override
    @SpanLog
    public CompletionStage<Either<CreateOneResult, Long>> create(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context) {
        String transId = getTransId(context);
        StickySession stickySession = getStickySession(context);
        String profile = getProfile(context);

        Span span = Span.current();
        if (span != null) {
            if (printer != null) {
                span.addEvent("create", Attributes.builder().put("code", entityClass.code()).build());
            }
        }

        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);
        // The CREATE pass applies the pipeline's value-side handling. The raw body is still what
        // the formula contexts below are built from.
        List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, body, OperationType.CREATE);
        Long objId = findObjId(tupleList);
        // Only fields whose calculate type is FUNC_TYPE get a context, and a null config excludes
        // the field.
        List<IEntityField> funcFields = group.getAllFields().stream()
                .filter(x -> x.config() != null && x.config().getCalculateType() == FUNC_TYPE)
                .collect(Collectors.toList());
        List<Tuple2<IEntityField, Map<String, Object>>> contextField = funcFields.stream().map(x -> {
            Map<String, Object> fieldContext = prepareFieldContext(x, body, context);
            return Tuple.<IEntityField, Map<String, Object>>of(x, fieldContext);
        }).collect(Collectors.toList());

        CompletionStage<Either<CreateOneResult, Long>> resultCompletionStage =
                entityServiceExecutor.build(entityClass, tupleList, stickySession, transId, profile, objId, contextField)
                        .thenApplyAsync(createResult -> {
                            ResultStatus.OriginStatus originStatus = getOriginStatus(createResult);
                            // The caller's transaction id as a number, or 0 outside a transaction.
                            // It is used as the event's txId when the reply returns the record.
                            Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);
                            // OTHER is handled like OK, so such a reply still yields an id,
                            // events, and a right result unless the origin status says
                            // HALF_SUCCESS.
                            if (createResult.getCode() == OperationResult.Code.OK || createResult.getCode() == OperationResult.Code.OTHER) {
                                long id;
                                // A returned record supplies the id and the event data. The plain
                                // event is published now outside a transaction and cached on
                                // eventFacade inside one.
                                if (createResult.getQueryResultCount() > 0) {
                                    EntityUp queryResult = createResult.getQueryResult(0);
                                    id = queryResult.getObjId();
                                    Map<String, Object> data = group.toRecord(queryResult).toMap(null);
                                    publish(() -> buildCreatedEvent(entityClass, id, currentTran, 0L, data, context));
                                    if (StringUtils.isEmpty(transId)) {
                                        publish(() -> buildTransCreatedEvent(entityClass, id, data, false, context));
                                    } else {
                                        if (eventFacade != null) {
                                            eventFacade.cache(Long.parseLong(transId), buildTransCreatedEvent(entityClass, id, data, false, context));
                                        }
                                    }
                                } else {
                                    // Without a returned record, the ids list is read as [id,
                                    // txId, version], and missing trailing entries read as 0
                                    // through getId. The event data are the sent tuples, and
                                    // outside a transaction eventFacade.deliver receives the
                                    // server's txId.
                                    if (createResult.getIdsList().size() < 1) {
                                        throw new RuntimeException(CREATE_NO_ID);
                                    }
                                    id = getId(createResult, 0);
                                    long txId = getId(createResult, 1);
                                    long ver = getId(createResult, 2);
                                    publish(() -> buildCreatedEvent(entityClass, id, txId, ver, getMapFromTuple(tupleList), context));
                                    if (StringUtils.isEmpty(transId)) {
                                        if (eventFacade != null) {
                                            eventFacade.deliver(txId, context);
                                        }
                                    }
                                }
                                // Events have already been emitted by the time HALF_SUCCESS is
                                // reported as left.
                                if (originStatus == ResultStatus.OriginStatus.HALF_SUCCESS) {
                                    return Either.left(new CreateOneResult(id, getFailedMap(createResult), ResultStatus.OriginStatus.HALF_SUCCESS, createResult.getMessage()));
                                }
                                return Either.right(id);
                            }
                            Map<String, String> failedMap = getFailedMap(createResult);
                            return Either.left(new CreateOneResult(0L, failedMap, originStatus, createResult.getMessage()));
                        }, executorService);
        // Failures anywhere in the chain, including CREATE_NO_ID, become a CreateOneResult left,
        // except HalfSuccessException causes.
        return handleException(resultCompletionStage, throwable -> CreateOneResult.from(throwable));

    }


    /**
     * Runs a batch create synchronously on the calling thread. For each window of batchWindow
     * bodies it converts the bodies, sends one buildMulti and blocks on the reply. A successful or
     * HALF_SUCCESS window adds its rows and records to the totals. Any other failure clears the
     * totals and throws FastFailException, which the outer catch turns into a left. Events are
     * emitted only when every window fully succeeded.
     */
    private Either<CreateMultiResult, DataCollection<Record>> doBatchCreate(
            IEntityClassGroup group,
            Stream<Map<String, Object>> bodies,
            List<IEntityField> funcFields,
            Map<String, Object> context,
            StickySession stickySession,
            String transId,
            String profile) {
        IEntityClass entityClass = group.getEntityClass();
        // Mutable holders are used because the lambdas may only capture effectively final locals;
        // the windows run one after another.
        List<Record> localCacheRecord = new LinkedList<>();
        AtomicInteger totalAffectedRow = new AtomicInteger(0);
        AtomicReference<CreateMultiResult> prevResult = new AtomicReference<>();

        Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);

        try {
            // vavr's sliding with a step equal to its size gives non-overlapping windows and keeps
            // the last partial one. The Java stream is consumed here once, so the same bodies
            // cannot be sent again.
            io.vavr.collection.Stream.ofAll(bodies)
                    .sliding(batchWindow, batchWindow)
                    .forEach(subStream -> {
                        List<WrappedValueContext> wrappedValueContextList = subStream.map(body -> {
                            List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, body, OperationType.CREATE);
                            Long objId = findObjId(tupleList);
                            List<Tuple2<IEntityField, Map<String, Object>>> contextField = funcFields.stream().map(x -> {
                                Map<String, Object> fieldContext = prepareFieldContext(x, body, context);
                                return Tuple.<IEntityField, Map<String, Object>>of(x, fieldContext);
                            }).collect(Collectors.toList());
                            return new WrappedValueContext(tupleList, objId, contextField);

                        }).toJavaList();


                        Either<CreateMultiResult, DataCollection<Record>> resultCompletionStage =
                                entityServiceExecutor.buildMulti(entityClass, wrappedValueContextList, stickySession, transId, profile)
                                        .thenApplyAsync(createResult -> {
                                            ResultStatus.OriginStatus originStatus = getOriginStatus(createResult);

                                            if (createResult.getCode() == OperationResult.Code.OK || createResult.getCode() == OperationResult.Code.OTHER) {
                                                if (createResult.getIdsList().size() < 1) {
                                                    throw new RuntimeException(CREATE_NO_ID);
                                                }
                                                // Affected rows come from ids[0] when it is positive
                                                // and from the affectedRow field otherwise. For
                                                // example, ids [0] with affectedRow 1000 gives 1000,
                                                // and ids [998] gives 998.
                                                long affectedRow = getId(createResult, 0);
                                                int alterAffectedRow = createResult.getAffectedRow();
                                                int finalAffectedRow = affectedRow > 0 ? (int) affectedRow : alterAffectedRow;
                                                List<EntityUp> queryResultList = createResult.getQueryResultList();
                                                // A window without returned entities adds to the
                                                // count but adds no records, so the events later
                                                // cover only returned records.
                                                List<Record> records = Collections.emptyList();
                                                if (!queryResultList.isEmpty()) {
                                                    records = queryResultList.stream().map(group::toRecord).collect(Collectors.toList());
                                                }
                                                if (originStatus == ResultStatus.OriginStatus.HALF_SUCCESS) {
                                                    return Either.<CreateMultiResult, DataCollection<Record>>left(new CreateMultiResult(finalAffectedRow, queryResultList.stream().map(group::toRecord).collect(Collectors.toList()), getListFailedMap(createResult), ResultStatus.OriginStatus.HALF_SUCCESS, createResult.getMessage()));
                                                }
                                                return Either.<CreateMultiResult, DataCollection<Record>>right(DataCollection.from(Tuple.of(finalAffectedRow, records)));

                                            } else {
                                                List<Map<String, String>> failedMap = getListFailedMap(createResult);
                                                return Either.<CreateMultiResult, DataCollection<Record>>left(new CreateMultiResult(0, Collections.emptyList(), failedMap, originStatus, createResult.getMessage()));
                                            }

                                        }, extraWaitingExecutorService).toCompletableFuture().join();

                        // The reply was already joined, so windows run strictly in sequence. A
                        // failure in the joined stage surfaces as a CompletionException and
                        // reaches the outer catch.
                        if (resultCompletionStage.isRight()) {
                            DataCollection<Record> dataCollection = resultCompletionStage.get();
                            localCacheRecord.addAll(dataCollection.getRows());
                            totalAffectedRow.getAndAdd(dataCollection.getRowNum());
                        } else {
                            CreateMultiResult currentResult = resultCompletionStage.getLeft();
                            // A half-successful window does not stop the batch. Its rows and
                            // records count, and its failure maps are appended to the error map of
                            // the first half-success result (when that map is non-null). That
                            // first result is kept in prevResult.
                            if (currentResult.getOriginCause() == ResultStatus.OriginStatus.HALF_SUCCESS) {
                                List<Record> records = currentResult.getRecords();
                                Integer insertedRows = currentResult.getInsertedRows();
                                localCacheRecord.addAll(records);
                                totalAffectedRow.getAndAdd(insertedRows);
                                CreateMultiResult prevMultiResult = prevResult.get();
                                if (prevMultiResult != null) {
                                    Optional.ofNullable(prevMultiResult.getErrorMap())
                                            .ifPresent(map -> map.addAll(currentResult.getErrorMap()));
                                } else {
                                    prevResult.set(currentResult);
                                }
                            } else {
                                // Totals are cleared before the throw, and the caught exception is
                                // returned as left, so the records collected so far are discarded.
                                localCacheRecord.clear();
                                totalAffectedRow.set(0);
                                throw new FastFailException(currentResult);
                            }
                        }
                    });
        } catch (Exception ex) {
            return Either.left(CreateMultiResult.from(ex));
        }

        // If any window was half-successful, the result is left. It carries the total rows and all
        // collected records, together with the first such window's status and message, and no
        // events are emitted on this path.
        CreateMultiResult createMultiResult = prevResult.get();
        if (createMultiResult != null) {
            CreateMultiResult finalCreateMultiResult = new CreateMultiResult(totalAffectedRow.get(), localCacheRecord, createMultiResult.getErrorMap(), createMultiResult.getOriginCause(), createMultiResult.getMessage());
            return Either.left(finalCreateMultiResult);
        }
        DataCollection<Record> records = DataCollection.from(Tuple.of(totalAffectedRow.get(), localCacheRecord));
        List<Record> safeRecords = Optional.ofNullable(records.getRows()).orElseGet(Collections::emptyList);
        // Each stored record yields an *InTrans create event with the caller's transaction id (0
        // if none) and version 0. One multi-create event with all record maps follows.
        safeRecords.forEach(rec -> {
                    publish(() -> buildCreatedEvent(entityClass, rec.getId(), currentTran, 0L, rec.toMap(null), context));
                }
        );
        publish(() -> buildMultiCreatedEvent(entityClass, safeRecords.stream().map(sr -> sr.toMap(null)).collect(Collectors.toList()), context));
        // Outside a transaction, the plain per-record and multi events are published now. Inside
        // one, they are cached on eventFacade when it is set.
        if (StringUtils.isEmpty(transId)) {
            records.getRows().forEach(rec -> publish(() -> {
                return buildTransCreatedEvent(entityClass, rec.getId(), rec.toMap(null), true, context);

            }));
            publish(() -> buildTransMultiCreatedEvent(entityClass, safeRecords.stream().map(sr -> sr.toMap(null)).collect(Collectors.toList()), context));
        } else {
            if (eventFacade != null) {
                records.getRows().forEach(rec -> {
                    eventFacade.cache(Long.parseLong(transId), buildTransCreatedEvent(entityClass, rec.getId(), rec.toMap(null), true, context));
                });
                eventFacade.cache(Long.parseLong(transId), buildTransMultiCreatedEvent(entityClass, safeRecords.stream().map(sr -> sr.toMap(null)).collect(Collectors.toList()), context));
            }
        }
        return Either.right(records);
    }

    /**
     * Runs the batch on fixedTempleExecutorService and returns a future completed with the
     * affected row count or a left result. Without a transaction id, it opens a REQUIRED
     * transaction and runs doBatchCreate inside it. With a transaction id, it runs the batch
     * within the caller's transaction.
     */
    public CompletionStage<Either<CreateMultiResult, Integer>>
    createMulti(IEntityClass entityClass, Stream<Map<String, Object>> bodies, Map<String, Object> context) {
        StickySession stickySession = getStickySession(context);
        String transId = getTransId(context);
        String profile = getProfile(context);

        // The class is described and the formula fields are collected on the caller's thread,
        // before the task is queued.
        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);
        List<IEntityField> funcFields = group.getAllFields().stream()
                .filter(x -> x.config() != null && x.config().getCalculateType() == FUNC_TYPE)
                .collect(Collectors.toList());

        CompletableFuture<Either<CreateMultiResult, Integer>> multiCompletable = new CompletableFuture<>();
        CompletableFuture.runAsync(() -> {
            Either<CreateMultiResult, DataCollection<Record>> result = null;
            if (StringUtils.isEmpty(transId)) {

                // The context map is loaded into contextService on the pool thread, because the
                // transaction manager and the callback below work through contextService.
                try {
                    // manually rebuild the context
                    contextService.fromMap(new HashMap<>(context));

                    // need open tranx by creating cmd
                    result = transactionManager.transactionExecution(Propagation.REQUIRED, defaultTimeout, "multi create", null, null, () -> {
                        // The batch uses the transaction id found in contextService inside the
                        // callback, not the absent one from the caller's map. The caller's map is
                        // still what events and formula contexts receive.
                        String newTransId = getTransId(contextService.getAll());
                        Either<CreateMultiResult, DataCollection<Record>> batchResult = doBatchCreate(group, bodies, funcFields, context, stickySession, newTransId, profile);

                        // A left result that is not HALF_SUCCESS is thrown, so the transaction
                        // callback ends with an exception. A HALF_SUCCESS left is returned as a
                        // normal value.
                        if (batchResult.isLeft()) {
                            if (batchResult.getLeft().getOriginCause() != ResultStatus.OriginStatus.HALF_SUCCESS) {
                                throw new FastFailException(batchResult.getLeft());
                            }
                        }
                        return batchResult;
                    });
                } catch (Throwable throwable) {
                    logger.error("{}", throwable);
                    if (throwable instanceof FastFailException) {
                        // the failed batch's own result, which keeps its cause
                        result = Either.left((CreateMultiResult) ((FastFailException) throwable).getFatalResult());
                    } else {
                        // Any other failure, including one raised by the transaction manager
                        // itself, becomes a generic CreateMultiResult.
                        result = Either.left(CreateMultiResult.from(throwable));
                    }
                } finally {
                    // Clearing in finally keeps this call's context from carrying over to the next
                    // task on the same pool thread.
                    contextService.clear();
                }

            } else {
                try {
                    // The batch receives a copy of the caller's map, which is also loaded into
                    // contextService for the pool thread.
                    Map<String, Object> newContext = new HashMap<>(context);
                    contextService.fromMap(newContext);
                    result = doBatchCreate(group, bodies, funcFields, newContext, stickySession, transId, profile);
                } catch (Throwable ex) {
                    result = Either.left(CreateMultiResult.from(ex));
                } finally {
                    contextService.clear();
                }
            }
            // Only the row count leaves the method, and a left result passes through unchanged.
            multiCompletable.complete(result.map(x -> x.getRowNum()));
        }, fixedTempleExecutorService);
        return multiCompletable;
    }

    @Override
    public CompletionStage<Either<CreateMultiResult, Integer>>
    createMulti(IEntityClass entityClass, List<Map<String, Object>> bodyList, Map<String, Object> context) {
        // The list is streamed, so lists follow the same windowed batch path.
        return createMulti(entityClass, bodyList.stream(), context);
    }

    /**
     * Deletes one entity. With permissions enabled, it first loads the record through the
     * permission-filtered query and deletes only when that lookup finds it. A NOT_FOUND or other
     * lookup failure becomes a DeleteOneResult with the lookup's cause and message, and no delete
     * is sent.
     */
    @Override
    public CompletionStage<Either<DeleteOneResult, Integer>> deleteOne(IEntityClass entityClass, Long id, Map<String, Object> context) {
        StickySession stickySession = getStickySession(context);
        String transId = getTransId(context);
        String profile = getProfile(context);
        String userDisplayName = getUserDisplayName(context);
        String userName = getUserName(context);
        String relations = getRelations(context);
        // The force flag comes from the global execution config, not from the call.
        Boolean isForce = executionConfig.getForce();

        EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass, id);

        CompletionStage<Either<DeleteOneResult, Integer>> delete = null;

        if (executionConfig.getUsePermission()) {
            delete = findOneById(entityClass, id, context).thenCompose(result -> {
                if (result.isRight()) {
                    return deleteOneInner(entityClass, id, context, entityUp, isForce, stickySession, transId, profile, userDisplayName, userName);
                } else {
                    QueryOneResult failedResult = result.getLeft();
                    return CompletableFuture.completedFuture(Either.left(new DeleteOneResult(id, failedResult.getOriginCause(), failedResult.getMessage())));
                }
            });
        } else {
            delete = deleteOneInner(entityClass, id, context, entityUp, isForce, stickySession, transId, profile, userDisplayName, userName);
        }

        // deleteOneInner already applies handleException; applying it here as well covers failures
        // in the thenCompose step.
        return handleException(delete, throwable -> DeleteOneResult.from(throwable));
    }

    /**
     * Deletes a list of ids in one request. The row-count checks and events live in
     * deleteMultiInner.
     */
    @Override
    public CompletionStage<Either<DeleteMultiResult, Integer>> deleteMulti(IEntityClass entityClass, List<Long> ids, Map<String, Object> context) {
        String transId = getTransId(context);
        String profile = getProfile(context);
        StickySession stickySession = getStickySession(context);
        String userDisplayName = getUserDisplayName(context);
        String userName = getUserName(context);
        Boolean isForce = executionConfig.getForce();

        List<EntityUp> entityUpList = ids.stream().map(id -> {
            return IEntityClassHelper.toEntityUp(entityClass, id);
        }).collect(Collectors.toList());

        Span span = Span.current();
        if (span != null) {
            span.addEvent("delete-multi", Attributes.builder().put("code", entityClass.code()).build());
        }

        CompletionStage<Either<DeleteMultiResult, Integer>> delete = null;
        delete = deleteMultiInner(entityClass, ids, context, entityUpList, isForce, stickySession, transId, profile, userDisplayName, userName);

        return handleException(delete, throwable -> DeleteMultiResult.from(throwable));
    }

    @Override
    public CompletionStage<Either<UpdateMultiResult, Integer>> updateMulti(IEntityClass entityClass, List<Map<String, Object>> bodyList, Map<String, Object> context) {
        return updateInnerMulti(entityClass, bodyList, context, false);
    }

    /**
     * Sends one removeMulti request and compares the affected rows with the number of distinct
     * requested ids. Zero rows, or a different count, gives a left DeleteMultiResult carrying the
     * row count. For ids [1, 2, 2] the distinct count is 2, so 2 rows gives right(2) and 1 row
     * gives left.
     */
    private CompletionStage<Either<DeleteMultiResult, Integer>>
    deleteMultiInner(IEntityClass entityClass, List<Long> id, Map<String, Object> context, List<EntityUp> entityUpList, Boolean isForce, StickySession stickySession, String transId, String profile, String userDisplayName, String userName) {

        Span span = Span.current();
        if (span != null) {
            span.addEvent("delete-multi", Attributes.builder().put("code", entityClass.code()).build());
        }

        CompletionStage<Either<DeleteMultiResult, Integer>> delete = entityServiceExecutor.removeMulti(entityUpList, isForce, stickySession, transId, profile, userDisplayName, userName).thenApplyAsync(deleteResult -> {
            Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);
            ResultStatus.OriginStatus originStatus = getOriginStatus(deleteResult);
            int rows = deleteResult.getAffectedRow();
            if (deleteResult.getCode() == OperationResult.Code.OK) {
                // Events come from the records the server returned and are emitted before the
                // row-count checks. A left result may therefore follow events that were already
                // published or cached.
                if (deleteResult.getQueryResultCount() > 0) {
                    List<EntityUp> deleteResultList = deleteResult.getQueryResultList();
                    // The group is described only when records were returned, so they can be
                    // converted to maps.
                    IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);
                    List<Map<String, Object>> dataList = new ArrayList<>();
                    deleteResultList.forEach(deletedRecord -> {
                        Map<String, Object> data = group.toRecord(deletedRecord).toMap(null);
                        dataList.add(data);
                        publish(() -> {
                            return buildDeleteEvent(entityClass, deletedRecord.getObjId(), currentTran, 0L, data, context);
                        });
                    });
                    publish(() -> {
                        return buildMultiDeletedEvent(entityClass, dataList, context);
                    });
                    // Plain per-record and multi events go out now outside a transaction, or into
                    // eventFacade's cache inside one.
                    if (StringUtils.isEmpty(transId)) {
                        deleteResultList.forEach(deletedRecord -> {
                            publish(() -> {
                                return buildTransDeleteEvent(entityClass, deletedRecord.getObjId(), group.toRecord(deletedRecord).toMap(null), true, context);
                            });
                        });
                        publish(() -> {
                            return buildTransMultiDeletedEvent(entityClass, dataList, context);
                        });
                    } else {
                        if (eventFacade != null) {
                            deleteResultList.forEach(deletedRecord -> {
                                eventFacade.cache(Long.parseLong(transId),
                                        buildTransDeleteEvent(entityClass, deletedRecord.getObjId(), group.toRecord(deletedRecord).toMap(null), true, context));
                            });
                            eventFacade.cache(Long.parseLong(transId), buildTransMultiDeletedEvent(entityClass, dataList, context));
                        }
                    }
                }

                if (rows == 0) {
                    logger.warn(NO_AFFECTED_ROW, "DELETE", entityClass.code(), id);
                    return Either.<DeleteMultiResult, Integer>left(new DeleteMultiResult(rows, originStatus, deleteResult.getMessage()));
                } else if (rows != new HashSet<>(id).size()) {
                    logger.warn("Multi-delete Request Ids {}:{} is not equals to affected rows {}", entityClass.code(), id, rows);
                    return Either.<DeleteMultiResult, Integer>left(new DeleteMultiResult(rows, originStatus, deleteResult.getMessage()));
                }
                return Either.<DeleteMultiResult, Integer>right(rows);
            }
            // Any code other than OK is left here; OTHER gets no special treatment in deletes.
            return Either.<DeleteMultiResult, Integer>left(new DeleteMultiResult(rows, originStatus, deleteResult.getMessage()));
        }, executorService);
        return handleException(delete, throwable -> DeleteMultiResult.from(throwable));
    }

    /**
     * Sends one remove request. Only an OK code with at least one affected row gives right. Zero
     * rows logs a warning and returns left. Events come from the returned record when there is
     * one, and otherwise from the ids read as [txId, version].
     */
    private CompletionStage<Either<DeleteOneResult, Integer>> deleteOneInner(IEntityClass entityClass, Long id, Map<String, Object> context, EntityUp entityUp, Boolean isForce, StickySession stickySession, String transId, String profile, String userDisplayName, String userName) {
        CompletionStage<Either<DeleteOneResult, Integer>> delete = entityServiceExecutor.remove(entityUp, isForce, stickySession, transId, profile, userDisplayName, userName).thenApplyAsync(deleteResult -> {
            ResultStatus.OriginStatus originStatus = getOriginStatus(deleteResult);
            Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);
            if (deleteResult.getCode() == OperationResult.Code.OK) {
                int rows = deleteResult.getAffectedRow();
                if (rows > 0) {
                    IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);
                    if (deleteResult.getQueryResultCount() > 0) {
                        EntityUp queryResult = deleteResult.getQueryResult(0);
                        Map<String, Object> dataMap = group.toRecord(queryResult).toMap(null);
                        publish(() -> {
                            return buildDeleteEvent(entityClass, id, currentTran, 0L, dataMap, context);
                        });
                        if (StringUtils.isEmpty(transId)) {
                            publish(() -> buildTransDeleteEvent(entityClass, id, dataMap, false, context));
                        } else {
                            if (eventFacade != null) {
                                eventFacade.cache(Long.parseLong(transId), buildTransDeleteEvent(entityClass, id, dataMap, false, context));
                            }
                        }

                    } else {
                        // Without a returned record, the ids list is [txId, version]. Outside a
                        // transaction, eventFacade.deliver receives the server's txId.
                        long txId = getId(deleteResult, 0);
                        long version = getId(deleteResult, 1);
                        publish(() -> {
                            return buildDeleteEvent(entityClass, id, txId, version, context);
                        });
                        if (StringUtils.isEmpty(transId)) {
                            if (eventFacade != null) {
                                eventFacade.deliver(txId, context);
                            }
                        }
                    }
                    return Either.right(rows);
                } else {
                    logger.warn(NO_AFFECTED_ROW, "DELETE", entityClass.code(), id);
                    return Either.left(new DeleteOneResult(id, originStatus, deleteResult.getMessage()));
                }
            } else {
                return Either.left(new DeleteOneResult(id, originStatus, deleteResult.getMessage()));
            }
        }, executorService);
        return handleException(delete, throwable -> DeleteOneResult.from(throwable));
    }

    /**
     * Passes no version (null) to the executor.
     */
    @Override
    public CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context) {
        return updateInner(entityClass, id, body, context, false, null);
    }

    /**
     * The int version is boxed and forwarded to the executor with the update.
     */
    public CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, Long id, Map<String, Object> body, int version, Map<String, Object> context) {
        return updateInner(entityClass, id, body, context, false, version);
    }

    /**
     * Same path as updateMulti, but the pipeline runs in REPLACE mode and the executor receives
     * isReplace true.
     */
    public CompletionStage<Either<UpdateMultiResult, Integer>> replaceMulti(IEntityClass entityClass, List<Map<String, Object>> body, Map<String, Object> context) {
        return updateInnerMulti(entityClass, body, context, true);
    }

    @Override
    public CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context) {
        return updateInner(entityClass, id, body, context, true, null);
    }

    public CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body, int version, Map<String, Object> context) {
        return updateInner(entityClass, id, body, context, true, version);
    }

    /**
     * Builds an expression context on the profile-specific group and updates every row matching
     * rel.
     */
    public CompletionStage<Either<UpdateResult, Integer>> updateByCondition(IEntityClass entityClass, ExpRel rel, Map<String, Object> body, Map<String, Object> context) {
        IEntityClassGroup group = getReader(entityClass, context);
        ExpContext expContext = new ExpContext().withContext(context).setSchema(group);
        return updateInnerCondition(entityClass, rel, expContext, body, false);

    }

    public CompletionStage<Either<UpdateResult, Integer>> replaceByCondition(IEntityClass entityClass, ExpRel rel, Map<String, Object> body, Map<String, Object> context) {
        IEntityClassGroup group = getReader(entityClass, context);
        ExpContext expContext = new ExpContext().withContext(context).setSchema(group);
        return updateInnerCondition(entityClass, rel, expContext, body, true);
    }


    /**
     * Converts each body in REPLACE or UPDATE mode and takes the id from the raw body; a body
     * without a usable id throws before any request. It then sends one updateMulti request and
     * emits update events from the returned old/new record pairs. The right value is the affected
     * row count, and HALF_SUCCESS returns left with that count and the failure maps.
     */
    private CompletionStage<Either<UpdateMultiResult, Integer>>
    updateInnerMulti(IEntityClass entityClass, List<Map<String, Object>> bodyList, Map<String, Object> context, boolean isReplace) {
        StickySession stickySession = getStickySession(context);
        String transId = getTransId(context);
        String profile = getProfile(context);
        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);
        Span span = Span.current();
        if (span != null) {
            span.addEvent("update-multi", Attributes.builder().put("code", entityClass.code()).build());
        }
        List<IEntityField> funcFields = group.getAllFields().stream()
                .filter(x -> x.config() != null && x.config().getCalculateType() == FUNC_TYPE)
                .collect(Collectors.toList());

        List<WrappedValueContext> wrappedValueContextList = bodyList.stream().map(body -> {
            List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, body, isReplace ? OperationType.REPLACE : OperationType.UPDATE);
            Long objId = findObjId(body);
            List<Tuple2<IEntityField, Map<String, Object>>> contextField = funcFields.stream().map(x -> {
                Map<String, Object> fieldContext = prepareFieldContext(x, body, context);
                return Tuple.<IEntityField, Map<String, Object>>of(x, fieldContext);
            }).collect(Collectors.toList());
            return new WrappedValueContext(tupleList, objId, contextField);
        }).collect(Collectors.toList());

        CompletionStage<Either<UpdateMultiResult, Integer>> resultCompletionStage =
                entityServiceExecutor.updateMulti(entityClass, wrappedValueContextList, stickySession, transId, isReplace, profile)
                        .thenApplyAsync(updateResult -> {
                            ResultStatus.OriginStatus originStatus = getOriginStatus(updateResult);
                            if (updateResult.getCode() == OperationResult.Code.OK || updateResult.getCode() == OperationResult.Code.OTHER) {
                                List<Tuple2<Map<String, Object>, Map<String, Object>>> cacheEvent = new ArrayList<>();
                                // Returned records are read as consecutive (old, new) pairs, so 4
                                // results give 2 updates. An odd count, or no results, emits no
                                // per-record events.
                                if (updateResult.getQueryResultCount() > 0 && updateResult.getQueryResultCount() % 2 == 0) {
                                    for (int i = 0; i < updateResult.getQueryResultCount(); i += 2) {
                                        Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);

                                        // first one is old, after is new.
                                        EntityUp oldRecordEntity = updateResult.getQueryResult(i);
                                        EntityUp newRecordEntity = updateResult.getQueryResult(i + 1);
                                        Map<String, Object> oldMap = group.toRecord(oldRecordEntity).toMap(null);
                                        Map<String, Object> newMap = group.toRecord(newRecordEntity).toMap(null);
                                        cacheEvent.add(Tuple.of(oldMap, newMap));
                                        publish(() -> buildUpdatedEvent(entityClass, oldRecordEntity.getObjId(), currentTran, 0L, oldMap, newMap, context));
                                        if (StringUtils.isEmpty(transId)) {
                                            publish(() -> buildTransUpdatedEvent(entityClass, oldRecordEntity.getObjId(), oldMap, newMap, true, context));
                                        } else {
                                            if (eventFacade != null) {
                                                eventFacade.cache(Long.parseLong(transId), buildTransUpdatedEvent(entityClass, oldRecordEntity.getObjId(), oldMap, newMap, true, context));
                                            }
                                        }
                                    }
                                }

                                // The *InTrans multi event needs at least one pair. The plain
                                // multi event is emitted or cached even when the pair list is
                                // empty.
                                if (!cacheEvent.isEmpty()) {
                                    publish(() -> buildMultiUpdatedEvent(entityClass, Collections.unmodifiableList(cacheEvent), context));
                                }
                                if (StringUtils.isEmpty(transId)) {
                                    publish(() -> buildTransMultiUpdatedEvent(entityClass, Collections.unmodifiableList(cacheEvent), context));
                                } else {
                                    if (eventFacade != null) {
                                        eventFacade.cache(Long.parseLong(transId), buildTransMultiUpdatedEvent(entityClass, Collections.unmodifiableList(cacheEvent), context));
                                    }
                                }

                                // Affected rows come from ids[0] when it is positive and from the
                                // affectedRow field otherwise, as in doBatchCreate.
                                long affectedRow = getId(updateResult, 0);
                                int alterAffectedRow = updateResult.getAffectedRow();

                                int finalAffectedRow = affectedRow > 0 ? (int) affectedRow : alterAffectedRow;
                                if (originStatus == ResultStatus.OriginStatus.HALF_SUCCESS) {
                                    return Either.<UpdateMultiResult, Integer>left(new UpdateMultiResult(finalAffectedRow, getListFailedMap(updateResult), ResultStatus.OriginStatus.HALF_SUCCESS, updateResult.getMessage()));
                                }
                                return Either.<UpdateMultiResult, Integer>right(finalAffectedRow);
                            } else {
                                // Non-success codes give a left with 0 rows and the parsed failure
                                // maps.
                                List<Map<String, String>> failedMap = getListFailedMap(updateResult);
                                return Either.left(new UpdateMultiResult(0, failedMap, originStatus, updateResult.getMessage()));
                            }
                        }, executorService);
        return handleException(resultCompletionStage, throwable -> UpdateMultiResult.from(throwable));
    }

    /**
     * Updates every row matching rel in one request. The query-side pipeline and RelTreeHelper
     * turn rel into a SelectByCondition. Events use the sent tuples as their data, one event per
     * affected row.
     */
    private CompletionStage<Either<UpdateResult, Integer>>
    updateInnerCondition(IEntityClass entityClass, ExpRel rel, ExpContext expContext, Map<String, Object> body, boolean isReplace) {
        IEntityClassGroup group = expContext.getSchema();
        String profile = getProfile(expContext.getContext());
        StickySession stickySession = getStickySession(expContext.getContext());


        Span span = Span.current();
        if (span != null) {
            if (printer != null) {
                span.addEvent("update-multi-condition", Attributes.builder().put("code", entityClass.code())
                        .put("query", printer.sql(entityClass, rel))
                        .build());
            }
        }
        ExpRel expRel = transformerPipeline.querySideHandleValue(rel, expContext);
        SelectByCondition selectByCondition = RelTreeHelper.relToCondition(expRel, expContext, executionConfig.getCompatibilityLine(), executionConfig.getSkipNoneExists(), entityClassEngine, profile);
        // A null condition returns right(0) without contacting the server.
        if (selectByCondition == null) {
            return CompletableFuture.completedFuture(Either.right(0));
        }
        List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, body, isReplace ? OperationType.REPLACE : OperationType.UPDATE);

        // The transaction id is read from the expression context, which holds the caller's map
        // given to updateByCondition or replaceByCondition.
        String transId = getTransId(expContext.getContext());

        CompletionStage<Either<UpdateResult, Integer>> update = entityServiceExecutor.updateByCondition(entityClass, selectByCondition, tupleList, stickySession, transId, profile, isReplace)
                .thenApplyAsync(updateResult -> {
                    ResultStatus.OriginStatus originStatus = getOriginStatus(updateResult);
                    if (updateResult.getCode() == OperationResult.Code.OK) {
                        int rows = updateResult.getAffectedRow();
                        int ids = updateResult.getIdsCount();
                        if (rows > 0) {
                            // The ids list holds one triple per affected row: [objId, txId,
                            // version]. With 2 rows, indexes 0-2 and 3-5 are read, and missing
                            // entries read as 0.
                            for (int i = 0; i < rows; i++) {
                                Long objId = getId(updateResult, 3 * i);
                                Long txId = getId(updateResult, 3 * i + 1);
                                Long ver = getId(updateResult, 3 * i + 2);
                                publish(() -> {
                                    return buildUpdatedEvent(entityClass, objId, txId, ver, getMapFromTuple(tupleList), expContext.getContext());
                                });
                                // Outside a transaction, each row's txId is handed to
                                // eventFacade.deliver. Inside one, nothing is cached here.
                                if (StringUtils.isEmpty(transId)) {
                                    if (eventFacade != null) {
                                        eventFacade.deliver(txId, expContext.getContext());
                                    }
                                }
                            }
                        } else {
                            logger.warn(NO_AFFECTED_ROW, isReplace ? "REPLACE" : "UPDATE", entityClass.code(), 0L);
                        }
                        // Zero affected rows still returns right(0), with only a warning.
                        return Either.<UpdateResult, Integer>right(rows);
                    }
                    return Either.<UpdateResult, Integer>left(new UpdateResult(originStatus, updateResult.getMessage()));
                }, executorService);
        return handleException(update, throwable -> UpdateResult.from(throwable));
    }

    /**
     * Updates or replaces one entity by id, optionally bound to a version. An OK reply is right
     * with the affected rows, including 0 with a warning, unless the origin status is
     * HALF_SUCCESS. Any other code is left with the parsed failure map.
     */
    private CompletionStage<Either<UpdateOneResult, Integer>>
    updateInner(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context, boolean isReplace, Integer version) {
        String profile = getProfile(context);
        StickySession stickySession = getStickySession(context);
        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);

        List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, body, isReplace ? OperationType.REPLACE : OperationType.UPDATE);

        List<IEntityField> funcFields = group.getAllFields().stream()
                .filter(x -> x.config() != null && x.config().getCalculateType() == FUNC_TYPE)
                .collect(Collectors.toList());
        List<Tuple2<IEntityField, Map<String, Object>>> contextField = funcFields.stream().map(x -> {
            Map<String, Object> fieldContext = prepareFieldContext(x, body, context);
            return Tuple.<IEntityField, Map<String, Object>>of(x, fieldContext);
        }).collect(Collectors.toList());

        String transId = getTransId(context);
        CompletionStage<Either<UpdateOneResult, Integer>> update = entityServiceExecutor.updateById(entityClass, id, tupleList, contextField, stickySession, transId, profile, isReplace, version)
                .thenApplyAsync(updateResult -> {
                    ResultStatus.OriginStatus originStatus = getOriginStatus(updateResult);
                    if (updateResult.getCode() == OperationResult.Code.OK) {
                        int rows = updateResult.getAffectedRow();
                        if (rows > 0) {
                            Long currentTran = Optional.ofNullable(transId).map(Long::parseLong).orElse(0L);
                            // Returned results are read as [old, new]. Without them, the ids list
                            // is read as [txId, version] and the event carries the sent tuples.
                            if (updateResult.getQueryResultCount() > 0) {
                                EntityUp oldRecordEntity = updateResult.getQueryResult(0);
                                EntityUp newRecordEntity = updateResult.getQueryResult(1);
                                Map<String, Object> oldMap = group.toRecord(oldRecordEntity).toMap(null);
                                Map<String, Object> newMap = group.toRecord(newRecordEntity).toMap(null);
                                publish(() -> buildUpdatedEvent(entityClass, id, currentTran, 0L, oldMap, newMap, context));
                                if (StringUtils.isEmpty(transId)) {
                                    publish(() -> buildTransUpdatedEvent(entityClass, id, oldMap, newMap, false, context));
                                } else {
                                    if (eventFacade != null) {
                                        eventFacade.cache(Long.parseLong(transId), buildTransUpdatedEvent(entityClass, id, oldMap, newMap, false, context));
                                    }
                                }
                            } else {
                                Long txId = getId(updateResult, 0);
                                Long ver = getId(updateResult, 1);
                                publish(() -> {
                                    return buildUpdatedEvent(entityClass, id, txId, ver, getMapFromTuple(tupleList), context);
                                });
                                if (StringUtils.isEmpty(transId)) {
                                    if (eventFacade != null) {
                                        eventFacade.deliver(txId, context);
                                    }
                                }
                            }
                        } else {
                            logger.warn(NO_AFFECTED_ROW, isReplace ? "REPLACE" : "UPDATE", entityClass.code(), id);
                        }
                        // HALF_SUCCESS is reported as left only after any events were emitted.
                        if (originStatus == ResultStatus.OriginStatus.HALF_SUCCESS) {
                            Map<String, String> failedMap = getFailedMap(updateResult);
                            return Either.<UpdateOneResult, Integer>left(new UpdateOneResult(id, failedMap, originStatus, updateResult.getMessage()));
                        }

                        return Either.<UpdateOneResult, Integer>right(rows);
                    }
                    Map<String, String> failedMap = getFailedMap(updateResult);
                    return Either.left(new UpdateOneResult(id, failedMap, originStatus, updateResult.getMessage()));
                }, executorService);
        return handleException(update, throwable -> UpdateOneResult.from(throwable));
    }

    /**
     * Maps each entity class a condition touches to the name passed with its rules when permission
     * conditions are built. The main class maps to an empty name, and each related class maps to
     * its relation name. Relation ids that are not positive are ignored, unknown ones are logged
     * and skipped, and when two relations reach the same class the first name is kept. A null
     * condition gives an empty map.
     */
    private Map<Long, String> collectEntityClassIdMapping(SelectByCondition selectByCondition, IEntityClassGroup group) {
        if (selectByCondition == null) {
            return Collections.emptyMap();
        }
        ConditionsUp conditions = selectByCondition.getConditions();
        List<FieldConditionUp> fieldsConditionList = conditions.getFieldsList();
        Long mainId = group.getEntityClass().id();
        Map<Long, String> idMapping = new HashMap<>();
        idMapping.put(mainId, "");

        Map<Long, String> conditionIds = fieldsConditionList.stream().map(FieldConditionUp::getRelationId).map(x -> {
            if (x > 0) {
                Optional<Relation> relationOp = group.relation(x);
                if (relationOp.isPresent()) {
                    Relation relation = relationOp.get();
                    return Tuple.of(relation.getEntityClassId(), relation.getName());
                } else {
                    logger.error("Error Relation Id {} in {}", x, group.getEntityClass().code());
                    return null;
                }
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toMap(x -> x._1, y -> y._2, (a, b) -> a));

        idMapping.putAll(conditionIds);

        return idMapping;
    }

    /**
     * Converts the main reply. When it has rows, each relation name that is both requested through
     * an underscore projection and a many-to-one or one-to-one relation triggers a lookup. The
     * lookup loads the related class, queries the related records by the ids in the "<name>.id"
     * column, and indexes them by id. The lookups run concurrently and their results are merged
     * into the main rows, while the total row count stays that of the main reply.
     */
    private CompletableFuture<Either<QueryResult, DataCollection<Record>>> handleSubQuery(
            IEntityClassGroup group, OperationResult queryResult, Map<String, List<Tuple2<String, String>>> mappingSearch, Map<String, Relation> relationMapping,
            StickySession stickySession, String profile, String transId, Boolean isSimplify, List<QueryFieldsUp> projects) {
        Either<QueryResult, DataCollection<Record>> mainResult = handleQueryResult(group, queryResult);
        if (mainResult.isRight() && mainResult.get().getRowNum() > 0) {
            List<Record> records = mainResult.get().getRows();
            List<CompletableFuture<Tuple2<String, Map<Long, Record>>>> sequenceResult = Sets.intersection(mappingSearch.keySet(), relationMapping.keySet())
                    .stream().map(x -> {
                        Relation relation = relationMapping.get(x);
                        long entityClassId = relation.getEntityClassId();
                        // The related class is loaded with its numeric id as the boId. A relation
                        // whose class cannot be loaded is skipped.
                        Optional<IEntityClass> entityClassOp = load(String.valueOf(entityClassId), profile);
                        if (entityClassOp.isPresent()) {
                            IEntityClassGroup subGroup = entityClassEngine.describe(entityClassOp.get(), profile);
                            CompletionStage<List<EntityUp>> futureEntityUps = queryLeftJoin(subGroup, records, x.concat(".id"), stickySession, transId, profile, isSimplify, projects);
                            return futureEntityUps.toCompletableFuture().thenApply(entityUps -> {
                                // When an id repeats, the first record is kept.
                                Map<Long, Record> recordsMapping = entityUps.stream().map(leftJoinOne -> subGroup.toRecord(leftJoinOne))
                                        .collect(Collectors.toMap(Record::getId, r -> r, (a, b) -> a));
                                return Tuple.of(x, recordsMapping);
                            });
                        }
                        return null;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
            CompletableFuture<List<Tuple2<String, Map<Long, Record>>>> sequence = CompletableFutureUtils.sequence(sequenceResult);

            return sequence.thenApply(seq -> {
                Map<String, Map<Long, Record>> valueMap = seq.stream().collect(Collectors.toMap(tuple -> tuple._1, tuple -> tuple._2, (a, b) -> a));
                return Either.right(DataCollection.from(Tuple.of(queryResult.getTotalRow(), mergeRecord(group, records, valueMap, profile))));
            });

        }
        // A left result, or a right one with no rows, is returned without related lookups.
        return CompletableFuture.completedFuture(mainResult);
    }

    /**
     * Fetches the current user's rules from the legacy provider and ANDs the valid SQL-category
     * rules of the involved classes into one query-side expression. failOnEx makes any fetch
     * failure fatal. A ClientRuleException caused by an IOException is fatal with failOnIOEx and
     * is retried otherwise. Other failures are rethrown to the outer catch, which logs them and
     * returns null, so no permission condition is added. Among Exception types, only
     * PermissionFatalException propagates.
     */
    private ExpRel getPermissionTreeConditionLegacy(Map<Long, String> involvedIdsMapping, ExpContext expContext, String profile) {
        try {
            List<RuleDTO> rules = Collections.emptyList();
            try {
                rules = Optional.ofNullable(clientDataRuleProvider.currentUserDataRules()).orElseGet(Collections::emptyList);
            } catch (Throwable throwable) {
                if (failOnEx) {
                    logger.warn("fast fail on permission error");
                    throw new PermissionFatalException();
                }
                if (throwable instanceof ClientRuleException) {
                    // do retry
                    if (throwable.getCause() == null) {
                        throw throwable;
                    }
                    if (!(throwable.getCause() instanceof IOException)) {
                        throw throwable;
                    }
                    if (failOnIOEx) {
                        logger.warn("fast fail on permission IO error");
                        throw new PermissionFatalException();
                    } else {
                        logger.error("permission process error got IO exception try to retry");
                        // Rebuilds the policy with the current maxAttempts, for example 10
                        // attempts 500 ms apart. If every attempt fails, the last exception
                        // reaches the outer catch and the method returns null.
                        Retry permission = Retry.of("permission", RetryConfig.from(permissionRetryConfig).maxAttempts(maxAttempts).build());
                        rules = permission.executeSupplier(() -> clientDataRuleProvider.currentUserDataRules());
                    }
                } else {
                    throw throwable;
                }
            }

            // Keeps VALID SQL-category rules whose metadata id is among the involved classes, each
            // paired with that class's name from the mapping. The set drops equal pairs.
            Set<Tuple2<String, RuleDTO>> filteredRules = rules.stream().map(x -> {
                if (x.getStatus() == Status.VALID) {
                    if (involvedIdsMapping.containsKey(x.getMetaDataId()) && x.getCategory() == Category.SQL) {
                        return Tuple.of(Optional.ofNullable(involvedIdsMapping.get(x.getMetaDataId())).orElse(""), x);
                    }
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toSet());


            List<ExpNode> conditions = filteredRules.stream().map(x -> {
                BinaryTreeNode<ConditionNode> nodeTree = treeBuilder.build(x._2.getRuleConditions(), x._1());
                return ExpFactory.createFrom(nodeTree);
            }).collect(Collectors.toList());
            // An AND over all rule conditions. The result then passes through the query-side
            // pipeline with the "calcite" and "range" name sets.
            ExpCondition condition = ExpCondition.call(ExpOperator.AND, conditions);
            ExpQuery expQuery = new ExpQuery().filters(condition);
            return transformerPipeline.querySideHandleValue(expQuery, expContext, Collections.singleton("calcite"), Collections.singleton("range"));
        } catch (Exception ex) {
            logger.error("permission process error {}", ex);
            if (ex instanceof PermissionFatalException) {
                throw ex;
            }
            return null;
        }
    }

    /**
     * Asks the newer provider for rule nodes keyed by the involved class ids and builds one
     * condition per class with that class's name from the mapping. The conditions run as query
     * filters through the query-side pipeline. Unlike the legacy path, any exception here becomes
     * a PermissionFatalException, so the query fails instead of running without the rules.
     */
    private ExpRel getPermissionTreeConditionNew(Map<Long, String> involvedIdsMapping, ExpContext expContext, String profile) {
        try {
            Map<Long, List<RuleNodeDTO>> rules = new HashMap<>();
            rules = Optional.ofNullable(dataRuleProvider.currentUserDataRules(new ArrayList<>(involvedIdsMapping.keySet()))).orElseGet(Collections::emptyMap);

            List<ExpNode> conditions = new ArrayList<>();
            rules.forEach((k, v) -> {
                ExpCondition condition = ExpFactory.createFromRuleNodeDTO(v,involvedIdsMapping.get(k));
                conditions.add(condition);
            });
            ExpQuery expQuery = new ExpQuery().filters(conditions);
            return transformerPipeline.querySideHandleValue(expQuery, expContext, Collections.singleton("calcite"), Collections.singleton("range"));
        } catch (Exception ex) {
            logger.error("permission process error {}", ex);
            throw new PermissionFatalException();
        }
    }


    /**
     * Returns null, meaning no extra condition, when permissions are disabled or neither provider
     * is present. The legacy provider wins when both are set.
     */
    private ExpRel getPermissionTreeCondition(Map<Long, String> involvedIdsMapping, ExpContext expContext, String profile) {
        if (executionConfig.getUsePermission()) {
            if (clientDataRuleProvider != null) {
                return getPermissionTreeConditionLegacy(involvedIdsMapping, expContext, profile);
            } else {
                if (dataRuleProvider != null) {
                    return getPermissionTreeConditionNew(involvedIdsMapping, expContext, profile);
                }
            }
        }
        return null;
    }

    /**
     * Adds a "<rel>.id" projection for every "_rel.field" projection that lacks one, so
     * handleSubQuery can read the related ids. Example: projects [_owner.name, amount] give
     * relatedCodes {owner}; no "owner.id" exists, so owner.id is added. Because existsCodes takes
     * the part before the first dot of any "*.id" projection, a projection "_owner.id" yields
     * "_owner" and does not stop "owner.id" from being added.
     */
    private ExpRel dealProjects(ExpRel rel) {
        List<ExpNode> projects = rel.getProjects();
        Set<String> relatedCodes = projects.stream()
                .filter(x -> x instanceof ExpField && ((ExpField) x).getName().startsWith("_"))
                .map(x -> {
                    String[] parts = ((ExpField) x).getName().split("\\.");
                    if (parts.length > 1) {
                        return parts[0].substring(1);
                    }
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toSet());

        Set<String> existsCodes = projects.stream().filter(x -> x instanceof ExpField && ((ExpField) x).getName().endsWith(".id"))
                .map(x -> ((ExpField) x).getName().split("\\.")[0]).collect(Collectors.toSet());

        List<ExpNode> needToAdd = relatedCodes.stream().filter(x -> !existsCodes.contains(x))
                .map(x -> ExpField.field(x + ".id"))
                .collect(Collectors.toList());

        return rel.mergeOrProjects(needToAdd);
    }


    /**
     * Runs a query. It adds missing relation id projections and applies the query-side pipeline.
     * It then builds either a flat SelectByCondition merged with permission conditions (when there
     * is no OR anywhere) or a SelectByTree (when the expression contains OR). The server reply
     * goes through handleSubQuery, which fills in related records requested by underscore
     * projections.
     */
    @Override
    @SpanLog
    public CompletionStage<Either<QueryResult, DataCollection<Record>>> query(ExpContext expContext, ExpRel inputQuery) {
        IEntityClassGroup group = expContext.getSchema();
        String transId = getTransId(expContext.getContext());
        StickySession stickySession = getStickySession(expContext.getContext());
        String profile = getProfile(expContext.getContext());
        Boolean isSimplify = isSimplify(expContext.getContext());

        ExpRel rel = dealProjects(inputQuery);
        ExpRel expRel = TraceHelper.logTime(tracer, "Transformer pipline", () -> transformerPipeline.querySideHandleValue(rel, expContext));
        // Groups underscore projections by relation name. For example, _owner.name and _owner.code
        // give owner -> [(owner, name), (owner, code)].
        Map<String, List<Tuple2<String, String>>> mappingSearch = dealExpRel(expRel);


        Span span = Span.current();
        if (span != null) {
            if (printer != null) {
                span.addEvent("query", Attributes.builder().put("cond", printer.sql(group.getEntityClass(), expRel)).build());
            }
        }

        // Only many-to-one and one-to-one relations can be joined, keyed by relation name, and the
        // first relation wins on a repeated name.
        Map<String, Relation> relationMapping = group.getAllRelations().stream().filter(x ->
                x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.MANY2ONE.getName()) ||
                        x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2ONE.getName()))
                .collect(Collectors.toMap(x -> x.getName(), x -> x, (a, b) -> a));

        OrCheckVisitor orCheckVisitor = new OrCheckVisitor();
        expRel.accept(orCheckVisitor);
        if (!orCheckVisitor.isHasOr()) {
            // no or here.
            SelectByCondition selectByCondition = RelTreeHelper.relToCondition(expRel, expContext, executionConfig.getCompatibilityLine(), executionConfig.getSkipNoneExists(), entityClassEngine, profile);

            SelectByTree treeCondition = null;
            // Permission rules are scoped to the classes the condition touches, so a condition
            // through a relation also pulls in that related class's rules.
            ExpRel permissionExpRel = getPermissionTreeCondition(collectEntityClassIdMapping(selectByCondition, group), expContext, profile);
            if (permissionExpRel != null) {
                if (span != null) {
                    if (printer != null) {
                        span.addEvent("query-permission", Attributes.builder().put("cond", printer.sql(group.getEntityClass(), permissionExpRel)).build());
                    }
                }
                OrCheckVisitor newOrCheckVisitor = new OrCheckVisitor();
                permissionExpRel.accept(newOrCheckVisitor);
                // A permission expression that contains OR is not merged into the flat condition
                // but sent as a separate tree next to it. Otherwise it takes the main query's
                // projections and is ANDed into a rebuilt condition.
                if (newOrCheckVisitor.isHasOr()) {
                    treeCondition = RelTreeHelper.relToTree(permissionExpRel, expContext, entityClassEngine, profile);
                } else {
                    ((ExpQuery) permissionExpRel).project(expRel.getProjects());
                    selectByCondition = RelTreeHelper.relToCondition(expRel.mergeAnd(permissionExpRel), expContext, executionConfig.getCompatibilityLine(), executionConfig.getSkipNoneExists(), entityClassEngine, profile);
                }
            }

            // A null condition, whether from the plain or the merged expression, returns an empty
            // right result without a remote call.
            if (selectByCondition == null) {
                DataCollection<Record> emptyResult = new DataCollection(0, Collections.emptyList());
                Either<QueryResult, DataCollection<Record>> eitherResult = Either.right(emptyResult);
                return CompletableFuture.completedFuture(eitherResult);
            }
            SelectByCondition finalSelectByCondition = selectByCondition;
            return entityServiceExecutor
                    .selectByConditions(selectByCondition, treeCondition, stickySession, transId, profile, isSimplify).thenComposeAsync(queryResult -> {
                        return handleSubQuery(group, queryResult, mappingSearch, relationMapping, stickySession, profile, transId, isSimplify, finalSelectByCondition.getQueryFieldsList());
                    }, executorService);

        } else {
            // Has OR condition, use tree query instead
            SelectByTree selectByTree = RelTreeHelper.relToTree(expRel, expContext, entityClassEngine, profile);
            // On this path no permission condition is computed. The tree is built from expRel, and
            // its projections feed the related lookups.
            return entityServiceExecutor.selectByTree(RelTreeHelper.relToTree(expRel, expContext, entityClassEngine, profile), stickySession, transId, profile, isSimplify).thenComposeAsync(queryResult -> {
                return handleSubQuery(group, queryResult, mappingSearch, relationMapping, stickySession, profile, transId, isSimplify, selectByTree.getProjects().getQueryFieldsList());
            }, executorService);
        }
    }

    /**
     * Rebuilds each main record with extra fields. For each fetched relation, the row's "<rel>.id"
     * value selects the related record, whose fields are appended with the relation prefix and
     * whose values follow in the same order. Rows with no id, or with no fetched match, keep only
     * their own fields. The rebuilt record keeps the original id and type id.
     */
    private List<Record> mergeRecord(IEntityClassGroup entityClassGroup, List<Record> records, Map<String, Map<Long, Record>> valueMap, String profile) {
        Set<String> rels = valueMap.keySet();
        return records.stream().map(x -> {
            List<IEntityField> newFields = new LinkedList<>();
            List<Object> values = new LinkedList<>();
            newFields.addAll(x.fields(entityClassGroup.getEntityClass()));
            values.addAll(x.values());

            for (String rel : rels) {
                Optional<Object> idOp = x.get(rel.concat(".id"));
                Optional<IEntityClass> relatedEntityClassOp = entityClassGroup.relatedEntityClass(rel);
                if (idOp.isPresent() && relatedEntityClassOp.isPresent()) {
                    Map<Long, Record> mapping = valueMap.get(rel);
                    if (mapping != null) {
                        Record record = mapping.get(Long.parseLong(idOp.get().toString()));
                        if (record != null) {
                            newFields.addAll(record.fields(rel, relatedEntityClassOp.get()));
                            values.addAll(record.values());
                        } else {
                            logger.warn("record is null ");
                        }
                    }
                }
            }
            GeneralRecord generalRecord = new GeneralRecord(newFields);
            generalRecord.setValues(values);
            generalRecord.setId(x.getId());
            generalRecord.setTypeId(x.getTypeId());
            return generalRecord;
        }).collect(Collectors.toList());

    }

    /**
     * Fetches the related records of one relation with a single IN query on the id field, using
     * the string ids found under the given column of the main rows. The caller's projections are
     * reused.
     */
    private CompletionStage<List<EntityUp>> queryLeftJoin(IEntityClassGroup entityClassGroup, List<Record> result, String code, StickySession stickySession, String transId, String profile, boolean isSimplify, List<QueryFieldsUp> projects) {
        List<String> relatedIds = findRelatedIds(result, code).stream().collect(Collectors.toList());
        // The id field's numeric id comes from the group and defaults to 1 when the class has no
        // id field.
        Long id = entityClassGroup.field(ID_FIELD).map(IEntityField::id).orElse(1L);

        ConditionsUp conditionsUp = ConditionsUp.newBuilder().addFields(FieldConditionUp.newBuilder()
                .setOperation(FieldConditionUp.Op.in)
                .addAllValues(relatedIds)
                .setField(FieldUp.newBuilder().setId(id).setIdentifier(true).setFieldType(FieldType.LONG.getType()).build())
                .build()).build();

        // The page size equals the number of main rows, so one page can hold a related record for
        // each row.
        SelectByCondition select = SelectByCondition.newBuilder()
                .addAllQueryFields(projects)
                .setEntity(IEntityClassHelper.toEntityUp(entityClassGroup.getEntityClass()))

                .setConditions(conditionsUp)
                .setPageSize(result.size())
                .setPageNo(1)
                .build();

        CompletionStage<OperationResult> leftJoin = entityServiceExecutor.selectByConditions(select, null, stickySession, transId, profile, isSimplify);

        try {
            return leftJoin.thenApplyAsync(x -> {
                // Non-OK replies are logged and yield an empty list, so the affected rows simply
                // lack related fields.
                if (x.getCode() == OperationResult.Code.OK) {
                    return x.getQueryResultList();
                } else {
                    logger.error("Query {} failed", x.getMessage());
                    return Collections.emptyList();
                }
            }, executorService);
        } catch (Exception ex) {
            logger.error("Query {} failed", entityClassGroup.getEntityClass().code());
            return CompletableFuture.completedFuture(Collections.emptyList());
        }
    }

    /**
     * Collects, as strings, the values found under the given column (for example owner.id) in each
     * row. Rows without that column are skipped.
     */
    private List<String> findRelatedIds(List<Record> result, String code) {
        return result.stream().map(record -> record.get(code)).filter(Optional::isPresent)
                .map(x -> x.get().toString()).collect(Collectors.toList());
    }

    /**
     * Parses projections that start with an underscore into (relation, field) pairs grouped by
     * relation. "_owner.name" gives (owner, name), and "_owner" gives (owner, *). Only the segment
     * right after the first dot is kept as the field. Without projections, the result is an empty
     * map.
     */
    private Map<String, List<Tuple2<String, String>>> dealExpRel(ExpRel expRel) {
        List<ExpNode> projects = expRel.getProjects();
        if (projects != null) {
            return projects.stream()
                    .filter(x -> x instanceof ExpField)
                    .map(x -> (ExpField) x)
                    .filter(x -> x.getName().startsWith("_"))
                    .map(x -> {
                        String name = x.getName();
                        String subName = name.substring(1);
                        if (subName.contains(".")) {
                            String[] split = subName.split("\\.");
                            return Tuple.<String, String>of(split[0], split[1]);
                        } else {
                            return Tuple.<String, String>of(subName, "*");
                        }
                    }).collect(Collectors.groupingBy(Tuple2::_1));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Describes the class for the caller's profile and runs the expression-context query.
     */
    @Override
    @SpanLog
    public CompletionStage<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass, ExpRel rel, Map<String, Object> context) {
        IEntityClassGroup group = getReader(entityClass, context);
        ExpContext expContext = new ExpContext().withContext(context).setSchema(group);
        return query(expContext, rel);
    }

    /**
     * Returns a lazy iterable; each iterator starts from initRel and fetches pages by blocking on
     * query(). A failed query is treated as an empty page. The next expression comes from
     * conditionTransformer applied to the previous expression and the page's last record.
     */
    @Override
    public <T> Iterable<T> queryIterate(IEntityClass entityClass, ExpRel initRel, BiFunction<ExpRel, Record, ExpRel> conditionTransformer, Function<Record, T> transformer, Map<String, Object> context) {
        return () -> new LazyFetchIterator<>(initRel, expRel -> {
                    logger.debug("Current expRel {}", expRel);
                    Either<QueryResult, DataCollection<Record>> queryResult = query(entityClass, expRel, context).toCompletableFuture().join();
                    if (queryResult.isRight()) {
                        return queryResult.get().getRows();
                    } else {
                        return Collections.emptyList();
                    }
                },
                (expRel, last) -> {
                    return conditionTransformer.apply(expRel, last);
                },
                request -> true,
                response -> {
                    // A short or empty page ends iteration. For example, 1000 rows lead to another
                    // fetch, while 999 rows stop it.
                    return (response.isEmpty() || response.size() < QUERY_STEP);
                },
                transformer
        );
    }

    /**
     * The next range comes from a page counter that starts at 1 and is incremented before use.
     * Pages after the first therefore request ExpRange(2, QUERY_STEP), then ExpRange(3,
     * QUERY_STEP), and so on.
     */
    public <T> Iterable<T> queryIterate(IEntityClass entityClass, ExpRel rel, Function<Record, T> transformer, boolean isLegacy, Map<String, Object> context) {
        AtomicInteger startIndex = new AtomicInteger(1);
        return queryIterate(entityClass, rel,
                (expRel, last) -> {
                    return ExpFactory.withRange(expRel, new ExpRange(startIndex.incrementAndGet(), QUERY_STEP));
                }, transformer, context);
    }

    /**
     * An OK reply becomes the rows plus the server's total row count. Conversion errors are thrown
     * as CompletionException so that they fail the enclosing stage. Other codes become a left
     * QueryResult.
     */
    private Either<QueryResult, DataCollection<Record>> handleQueryResult(IEntityClassGroup group, OperationResult queryResult) {
        ResultStatus.OriginStatus originStatus = getOriginStatus(queryResult);
        if (queryResult.getCode() == OperationResult.Code.OK) {
            try {
                List<Record> records = toResult(group, queryResult.getQueryResultList(), queryResult.getIdsList());
                return Either.<QueryResult, DataCollection<Record>>right(DataCollection.from(Tuple.of(queryResult.getTotalRow(), records)));
            } catch (Exception ex) {
                throw new CompletionException(ex);
            }
        }
        return Either.<QueryResult, DataCollection<Record>>left(new QueryResult(originStatus, queryResult.getMessage()));
    }


    /**
     * Converts returned entities to records. An entity with any value whose field id is zero or
     * negative is built as a free record from the value names and types. Any other entity is read
     * through the schema and then post-processed by the pipeline in RESULT mode.
     */
    private List<Record> toResult(IEntityClassGroup group, List<EntityUp> entityUps, List<Long> ids) {
        return entityUps.stream()
                .map(entityUp -> {
                    boolean hasFreeField = entityUp.getValuesList().stream().anyMatch(x -> x.getFieldId() <= 0);
                    // if there is free-field.
                    if (hasFreeField) {
                        List<ValueUp> valuesList = entityUp.getValuesList();
                        List<IEntityField> fields = valuesList.stream().map(x -> {
                            return new EntityField(0L, x.getName(), FieldType.fromRawType(x.getFieldType()));
                        }).collect(Collectors.toList());
                        // Free-field values are set by name onto fields with id 0, and empty
                        // values are left unset. A version beyond int range throws
                        // ArithmeticException.
                        GeneralRecord record = new GeneralRecord(fields, Math.toIntExact(entityUp.getVersion()));
                        valuesList.forEach(v -> {
                            if (!EmptyValue.isEmpty(v.getValue())) {
                                record.set(v.getName(), v.getValue());
                            }
                        });
                        return record;
                    } else {
                        // The record is refilled from the transformed map, so result-side
                        // conversions replace the raw stored values.
                        Record record = group.toRecord(entityUp);
                        List<Tuple2<IEntityField, Object>> tupleList = transformerPipeline.valueSideHandleValue(group, record.toMap(null), OperationType.RESULT);
                        record.fromMap(getMapFromTuple(tupleList));
                        return record;
                    }
                }).collect(Collectors.toList());
    }

    /**
     * Loads one entity by id. With permissions enabled, it runs the permission-filtered query on
     * the id with range(1, 1) and takes the first row, and an empty result is NOT_FOUND. Otherwise
     * it calls selectOne directly and converts through toResult.
     */
    @Override
    public CompletionStage<Either<QueryOneResult, Record>> findOneById(IEntityClass entityClass, Long id, Map<String, Object> context) {
        String transId = getTransId(context);
        StickySession stickySession = getStickySession(context);
        String profile = getProfile(context);
        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);

        CompletionStage<Either<QueryOneResult, Record>> query;
        if (executionConfig.getUsePermission()) {
            query = query(entityClass, ExpFactory.createFrom(Tuple.of(ID_FIELD, id))
                    .range(1, 1), context).thenApplyAsync(x -> {
                if (x.isRight()) {
                    DataCollection<Record> recordDataCollection = x.get();
                    if (recordDataCollection.getRows().isEmpty()) {
                        return Either.left(new QueryOneResult(0L, ResultStatus.OriginStatus.NOT_FOUND, ""));
                    } else {
                        return Either.right(recordDataCollection.getRows().get(0));
                    }
                } else {
                    QueryResult queryResult = x.getLeft();
                    return Either.left(new QueryOneResult(0L, queryResult.getOriginCause(), queryResult.getMessage()));
                }
            }, executorService);
        } else {
            query = entityServiceExecutor.selectOne(IEntityClassHelper.toEntityUp(entityClass, id), stickySession, transId, profile).thenApplyAsync(queryResult -> {
                ResultStatus.OriginStatus originStatus = getOriginStatus(queryResult);
                if (queryResult.getCode() == OperationResult.Code.OK) {
                    if (queryResult.getTotalRow() > 0) {
                        try {
                            List<Record> records = toResult(group, queryResult.getQueryResultList(), queryResult.getIdsList());
                            // sometime the result will goes away because the post-transform
                            if (records.size() > 0) {
                                return Either.<QueryOneResult, Record>right(records.get(0));
                            } else {
                                throw new RuntimeException("Result goes away after post-transformer");
                            }

                        } catch (Exception ex) {
                            return Either.left(new QueryOneResult(0L, ResultStatus.OriginStatus.EXCEPTION, ex.getMessage()));
                        }
                    }
                    return Either.left(new QueryOneResult(id, ResultStatus.OriginStatus.NOT_FOUND, MISSING_RECORD));
                } else {
                    return Either.left(new QueryOneResult(0L, originStatus, queryResult.getMessage()));
                }
            }, executorService);
        }
        return handleException(query, throwable -> QueryOneResult.from(throwable));
    }

    /**
     * Returns an empty profile when no fetcher is configured; otherwise the fetcher decides from
     * the context.
     */
    private String getProfile(Map<String, Object> context) {
        return Optional.ofNullable(fetcher).map(x -> x.getProfile(context)).orElse("");
    }

    /**
     * Works like findOneById, but a non-null subEntityClass is what the permission path queries,
     * and it is included in the EntityUp of the direct path. Rows are still converted with the
     * group of entityClass.
     */
    public CompletionStage<Either<QueryOneResult, Record>> findOneById(IEntityClass entityClass, IEntityClass subEntityClass, Long id, Map<String, Object> context) {
        String transId = getTransId(context);
        StickySession stickySession = getStickySession(context);
        String profile = getProfile(context);
        IEntityClassGroup group = entityClassEngine.describe(entityClass, profile);

        CompletionStage<Either<QueryOneResult, Record>> query;
        if (executionConfig.getUsePermission()) {
            query = query(Optional.ofNullable(subEntityClass).orElse(entityClass), ExpFactory.createFrom(Tuple.of(ID_FIELD, id))
                    .range(1, 1), context).thenApplyAsync(x -> {
                if (x.isRight()) {
                    DataCollection<Record> recordDataCollection = x.get();
                    if (recordDataCollection.getRows().isEmpty()) {
                        return Either.left(new QueryOneResult(id, ResultStatus.OriginStatus.NOT_FOUND, ""));
                    } else {
                        return Either.right(recordDataCollection.getRows().get(0));
                    }
                } else {
                    QueryResult queryResult = x.getLeft();
                    return Either.left(new QueryOneResult(id, queryResult.getOriginCause(), queryResult.getMessage()));
                }
            }, executorService);
        } else {
            query = entityServiceExecutor.selectOne(IEntityClassHelper.toEntityUpBuilder(entityClass, id, subEntityClass).build(), stickySession, transId, profile).thenApplyAsync(queryResult -> {
                ResultStatus.OriginStatus originStatus = getOriginStatus(queryResult);
                if (queryResult.getCode() == OperationResult.Code.OK) {
                    if (queryResult.getTotalRow() > 0) {
                        try {
                            List<Record> records = toResult(group, queryResult.getQueryResultList(), queryResult.getIdsList());
                            // sometime the result will goes away because the post-transform
                            if (records.size() > 0) {
                                return Either.<QueryOneResult, Record>right(records.get(0));
                            } else {
                                throw new RuntimeException("Result goes away after post-transformer");
                            }

                        } catch (Exception ex) {
                            return Either.left(new QueryOneResult(id, ResultStatus.OriginStatus.EXCEPTION, ex.getMessage()));
                        }
                    }
                    return Either.left(new QueryOneResult(id, ResultStatus.OriginStatus.NOT_FOUND, MISSING_RECORD));
                } else {
                    return Either.left(new QueryOneResult(id, originStatus, queryResult.getMessage()));
                }
            }, executorService);
        }
        return handleException(query, throwable -> QueryOneResult.from(throwable));
    }

    @Override
    public CompletionStage<Integer> count(IEntityClass entityClass, ExpRel rel, Map<String, Object> context) {
        // counts on a copy, so the caller's query keeps its own range
        ExpQuery query = (ExpQuery) rel.mergeAnd(new ExpQuery());
        // Counts rows matching rel by querying the merged copy with range(1, 1) and returning the
        // reply's total row count. A left result fails the future with a RuntimeException carrying
        // its message.
        query.range(1, 1);
        return query(entityClass, query, context).thenApplyAsync(x -> x.map(DataCollection::getRowNum).getOrElseThrow(failure -> new RuntimeException(failure.getMessage())), executorService);
    }

    @Override
    public IEntityClassGroup getReader(IEntityClass entityClass, Map<String, Object> context) {
        String profile = getProfile(context);
        return entityClassEngine.describe(entityClass, profile);
    }

    /**
     * Returns ids[index], or 0 when the list is shorter. For example, ids [5] at index 1 gives 0.
     */
    private long getId(OperationResult operationResult, int index) {
        List<Long> idsList = operationResult.getIdsList();
        if (idsList.size() > index) {
            return idsList.get(index);
        }
        return 0L;
    }

    public ContextService getContextService() {
        return contextService;
    }

    public void setContextService(ContextService contextService) {
        this.contextService = contextService;
    }

    public void setExtraWaitingExecutorService(ExecutorService extraWaitingExecutorService) {
        this.extraWaitingExecutorService = extraWaitingExecutorService;
    }

    public void setEventFacade(EventFacade eventFacade) {
        this.eventFacade = eventFacade;
    }

    /**
     * Checks the body against the class's fields through the pipeline; anything validate throws
     * reaches the caller.
     */
    public void validate(IEntityClass entityClass, Map<String, Object> body) {
        transformerPipeline.validate(entityClass.fields(), body);
    }
}
