/*
 * Runs entity metadata lookups, CRUD, count and condition queries against an EntityFacade, and
 * lists sub-entities and all entities from a MetadataRepository. Each data call passes the
 * ContextService's full map, or an empty map when there is no ContextService, blocks on the
 * returned stage through get, and turns a failed ResultStatus into its message as the Left side.
 * Metadata listing asks the ProfileFetcher for a profile before querying the repository.
 * retryExecute uses the RetryConfig that afterPropertiesSet builds, so that setup must finish
 * first; transactionalExecute hands work to the OqsTransactionManager in a new transaction.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.impl;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.calnelor.ultraman.oqsengine.sdk.util.ConditionQueryRequestHelper;
import com.calnelor.ultraman.oqsengine.sdk.util.context.ContextDecorator;
import com.calnelor.ultraman.oqsengine.sdk.util.flow.FlowRegistry;
import com.calnelor.ultraman.oqsengine.sdk.util.flow.QueueFlow;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;

import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class EntityServiceImpl implements EntityService, InitializingBean {

    @Autowired
    private MetadataRepository metadataRepository;

    private final EntityFacade entityFacade;
    private final ContextService contextService;

    /**
     * Without a ProfileFetcher bean the field keeps this anonymous instance, which adds nothing to
     * ProfileFetcher, so loadSonByCode and getEntityClasss can still call getProfile.
     */
    @Autowired(required = false)
    private ProfileFetcher profileFetcher = new ProfileFetcher() {
    };


    @Autowired(required = false)
    private RetryRegistry retryRegistry;

    /**
     * Holds the named queue flows that retryExecute feeds its work into.
     */
    @Autowired(required = false)
    private FlowRegistry flowRegistry;

    /**
     * Stays null until afterPropertiesSet runs; every retryExecute call shares it, each with its
     * own Retry.
     */
    private RetryConfig retryConfig;


    /**
     * Counts every call, the first one included, and also sets the "left" figure in the retry log.
     */
    @Value("${xplat.oqsengine.sdk.cas.retry.max-attempts:10}")
    private int maxAttempts;

    /**
     * Wait in milliseconds between two attempts.
     */
    @Value("${xplat.oqsengine.sdk.cas.retry.delay:100}")
    private int delay;

    /**
     * Passed as is to each transactionExecution call.
     */
    @Value("${xplat.oqsengine.sdk.transaction.timeout:-1}")
    private Integer timeout;

    /**
     * The constructor sets this first; when a manager bean exists, field injection later replaces
     * the constructor's value.
     */
    @Autowired(required = false)
    private OqsTransactionManager oqsTransactionManager;

    /**
     * The logger is named after the interface, not this class.
     */
    private Logger logger = LoggerFactory.getLogger(EntityService.class);

    public EntityServiceImpl(EntityFacade entityFacade,
                             ContextService contextService) {
        // Passes a null manager, so only field injection can supply one.
        this(null, entityFacade, contextService);
    }

    public EntityServiceImpl(OqsTransactionManager oqsTransactionManager,
                             EntityFacade entityFacade,
                             ContextService contextService) {
        this.contextService = contextService;
        this.oqsTransactionManager = oqsTransactionManager;
        this.entityFacade = entityFacade;
    }


    /**
     * Returns the facade's stage without blocking, unlike the other data calls.
     */
    public CompletionStage<OperationResult> prepare(IEntityClass entityClass) {
        return entityFacade.prepare(entityClass);
    }

    @Override
    public Optional<IEntityClass> load(String code) {
        String tenantId = contextService.<String>get(ContextKeys.StringKeys.TENANTID_KEY);
        String appCode = contextService.<String>get(ContextKeys.StringKeys.APPCODE);
        // No version: the base profile "" is asked.
        return entityFacade.load(code, "");
    }

    @Override
    public Optional<IEntityClass> load(String code, String version) {
        String tenantId = contextService.<String>get(ContextKeys.StringKeys.TENANTID_KEY);
        String appCode = contextService.<String>get(ContextKeys.StringKeys.APPCODE);
        // Same base profile "" as load(code), with the version added as the third argument.
        return entityFacade.load(code, "", version);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String code) {
        String tenantId = contextService.<String>get(ContextKeys.StringKeys.TENANTID_KEY);
        String appCode = contextService.<String>get(ContextKeys.StringKeys.APPCODE);
        // No version: the base profile "" is asked.
        return entityFacade.loadByCode(code, "");
    }

    @Override
    public Optional<IEntityClass> loadByCode(String code, String version) {
        String tenantId = contextService.<String>get(ContextKeys.StringKeys.TENANTID_KEY);
        String appCode = contextService.<String>get(ContextKeys.StringKeys.APPCODE);
        return entityFacade.loadByCode(code, "", version);
    }

    /**
     * Any Throwable, checked or not, becomes a Left holding its message, which may be null when
     * the throwable has none.
     */
    @Override
    public <T> Either<String, T> transactionalExecute(Callable<T> supplier) {
        try {
            T result = oqsTransactionManager.transactionExecution(
                    Propagation.REQUIRES_NEW, timeout, "", null, null, supplier);
            return Either.right(result);
        } catch (Throwable t) {
            return Either.left(t.getMessage());
        }
    }

    @Override
    public <T> Either<String, T> retryExecute(String name, Supplier<Either<String, T>> supplier) {
        // Calls that use the same name share one flow.
        QueueFlow<Either<String, T>> queueFlow = flowRegistry.flow(name);
        // The future travels in the tuple with the supplier; join below blocks until the flow
        // completes it.
        CompletableFuture<Either<String, T>> future = new CompletableFuture<>();

        // 每次execute都要新建一个retry
        Retry retry = Retry.of(name, retryConfig);


        // With maxAttempts 10, the first retry event reports 1 attempt and 10 - 1 = 9 left.
        retry.getEventPublisher().onRetry(retryEvt -> {
            logger.info("Trigger Retry {} attempts {} left {}",
                    retryEvt.getName(),
                    retryEvt.getNumberOfRetryAttempts(),
                    maxAttempts - retryEvt.getNumberOfRetryAttempts());
        });

        // Retry is the outer wrapper, so every attempt runs the context-decorated supplier again.
        queueFlow.feed(Tuple.of(
                future,
                Retry.decorateSupplier(retry, ContextDecorator.decorateSupplier(contextService, supplier))));

        // join rethrows a failure of the future wrapped in a CompletionException; get is not used
        // here.
        return future.join();
    }

    @Override
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        // toMap(null) turns the found record into a field map; a failed ResultStatus becomes its
        // message.
        return get(entityFacade.findOneById(entityClass, id,
                Optional.ofNullable(contextService).map(ContextService::getAll)
                        .orElseGet(Collections::emptyMap))
                .thenApply(x -> x.map(y -> y.toMap(null)))).mapLeft(ResultStatus::getMessage);
    }

    /**
     * 返回删除个数
     */
    @Override
    public Either<String, Integer> deleteOne(IEntityClass entityClass, Long id) {
        // The Right side holds the number of entities deleted.
        return get(entityFacade.deleteOne(entityClass, id, Optional.ofNullable(contextService)
                .map(ContextService::getAll)
                .orElseGet(Collections::emptyMap))).mapLeft(ResultStatus::getMessage);
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> body) {
        // Like replaceById, except for the facade call used; the Right side holds the facade's
        // integer result.
        return get(entityFacade.updateById(entityClass, id, body,
                Optional.ofNullable(contextService)
                        .map(ContextService::getAll).orElseGet(Collections::emptyMap))).mapLeft(ResultStatus::getMessage);
    }

    @Override
    public Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body) {
        return get(entityFacade.replaceById(entityClass, id, body,
                Optional.ofNullable(contextService)
                        .map(ContextService::getAll).orElseGet(Collections::emptyMap))).mapLeft(ResultStatus::getMessage);
    }

    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest condition) {
        // The ConditionQueryRequest is turned into an expression tree before the facade call.
        ExpQuery tree = ExpFactory.createFrom(condition);

        // Unlike the other calls, the result comes back unwrapped, with no Either and no message
        // mapping.
        return get(entityFacade.count(entityClass, tree,
                Optional.ofNullable(contextService).map(ContextService::getAll)
                        .orElseGet(Collections::emptyMap)));
    }

    @Override
    public Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest qr) {
        // The helper merges the id list into the request; findByCondition passes null ids.
        ConditionQueryRequest condition = ConditionQueryRequestHelper.build(ids, qr);
        ExpQuery tree = ExpFactory.createFrom(condition);

        // A success becomes the pair (row count, rows).
        return get(entityFacade.query(entityClass, tree,
                Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(Collections::emptyMap))
                .thenApply(x -> x.map(result -> Tuple.of(result.getRowNum(), result.getRows())))
        ).mapLeft(ResultStatus::getMessage);
    }


    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest qr) {
        return findByConditionWithIds(entityClass, null, qr);
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest qr) {
        return findRecordsByCondition(entityClass, ids, qr)
                .map(tuple -> {
                    // Each record is turned into a map using the request's string keys, or an
                    // empty key set when qr is null.
                    List<Map<String, Object>> mapResult = tuple._2().stream().map(r ->
                            r.toMap(Optional.ofNullable(qr).map(ConditionQueryRequest::getStringKeys).orElseGet(Collections::emptySet)))
                            .collect(Collectors.toList());
                    return Tuple.of(tuple._1(), mapResult);
                });
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> body) {
        return get(entityFacade.create(entityClass, body,
                Optional.ofNullable(contextService).map(ContextService::getAll).orElseGet(Collections::emptyMap))).mapLeft(ResultStatus::getMessage);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String bocode, String tenantId) {
        return loadSonByCode(bocode, tenantId, null);
    }

    @Override
    public List<IEntityClass> loadSonByCode(String bocode, String tenantId, String version) {
        // The profile is always asked with an empty map, whatever the caller's context holds.
        String profile = profileFetcher.getProfile(Collections.emptyMap());

        // Both null and "" fall back to the tenant in the context.
        if (StringUtils.isEmpty(tenantId)) {
            tenantId = contextService.<String>get(ContextKeys.StringKeys.TENANTID_KEY);
        }

        String appCode = contextService.<String>get(ContextKeys.StringKeys.APPCODE);

        // A null version picks the four-argument lookup; any other value, "" included, is passed
        // on.
        if (version == null) {
            return metadataRepository.findSubEntitiesByCode(tenantId, appCode, bocode, profile);
        }
        return metadataRepository.findSubEntitiesByCode(tenantId, appCode, bocode, profile, version);
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        String profile = profileFetcher.getProfile(Collections.emptyMap());
        // Lists every entity under the current profile, with no tenant or app filter.
        return metadataRepository.findAllEntities(profile);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // A result is retried only when it is null or a Left whose text equals "CONFLICT",
        // ignoring case. Example with the defaults: Left("conflict") is tried up to 10 times in
        // all, 100 ms apart, while Left("timeout") or any Right is returned after the first call.
        retryConfig = RetryConfig.custom()
                .maxAttempts(maxAttempts)
                .waitDuration(Duration.ofMillis(delay))
                .retryOnResult(response -> response == null || (
                        ((Either<?, ?>) response).isLeft()
                                && "CONFLICT".equalsIgnoreCase((String) ((Either<?, ?>) response).getLeft())
                ))
                .build();
    }

    @Override
    public Either<String, Integer> updateByCondition(IEntityClass entityClass, ConditionQueryRequest qr, Map<String, Object> body) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * 用于简化future操作
     */
    private <T> T get(CompletionStage<T> stage) {
        // join wraps a failure of the stage in a CompletionException; a RuntimeException cause is
        // unwrapped and rethrown so callers see the facade's own exception, while any other cause,
        // or none, leaves the wrapper as thrown.
        try {
            return stage.toCompletableFuture().join();
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw ex;
        }
    }
}
