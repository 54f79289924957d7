/*
 * Routes each entity operation to the per-tenant executor chosen by its profile, and falls back to
 * a default entry outside strict mode. The map from profile to executor and the config are
 * supplied at construction and are only read afterwards. Data operations all go through
 * getTenantRelatedExecutor and forward their arguments unchanged, including the profile itself.
 * The two prepare methods instead call every executor and hand back one stage, while changelog,
 * replay and expand calls are not routed at all and throw at once.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.core;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogCountResponse;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogRequest;
import com.calnelor.ultraman.oqsengine.sdk.ChangelogResponseList;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.ReplayRequest;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.SelectByTree;
import com.calnelor.ultraman.oqsengine.sdk.TransRequest;
import com.calnelor.ultraman.oqsengine.sdk.facade.StickySession;
import com.calnelor.ultraman.oqsengine.sdk.service.core.tenant.MultiTenantConfig;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 需要profile才能确定执行的客户端.
 */
public class EntityServiceMultiTenantExecutor implements EntityGrpcExecutor {

    /**
     * Keyed by profile. The key "_default" serves profiles with no entry of their own when strict
     * mode is off.
     */
    private Map<String, EntityServiceExecutor> entityServiceMapping;

    /**
     * The logger is named after the interface, so messages appear under EntityGrpcExecutor rather
     * than this class.
     */
    private Logger log = LoggerFactory.getLogger(EntityGrpcExecutor.class);

    /**
     * Only isStrict is read, and only on a routing miss.
     */
    private MultiTenantConfig multiTenantConfig;

    public EntityServiceMultiTenantExecutor(
        Map<String, EntityServiceExecutor> entityServiceMapping,
        MultiTenantConfig multiTenantConfig) {
        this.entityServiceMapping = entityServiceMapping;
        this.multiTenantConfig = multiTenantConfig;
    }


    @Override
    public CompletionStage<OperationResult> prepare(EntityUp in) {
        List<CompletionStage<OperationResult>> stages = entityServiceMapping.values().stream()
            .map(x -> {
                try {
                    return x.prepare(in);
                } catch (Throwable throwable) {
                    log.error("{}", throwable);
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
        // Reached when every executor threw, or with an empty map; either way a completed FAILED
        // result replaces a real stage.
        if (stages.isEmpty()) {
            return CompletableFuture.completedFuture(
                OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).build());
        }
        return stages.get(0);
    }

    @Override
    public CompletionStage<OperationResult> prepare(String appId, String env) {
        List<CompletionStage<OperationResult>> stages = entityServiceMapping.values().stream()
            .map(x -> {
                try {
                    return x.prepare(appId, env);
                } catch (Throwable throwable) {
                    log.error("{}", throwable);
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
        if (stages.isEmpty()) {
            return CompletableFuture.completedFuture(
                OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).build());
        }
        return stages.get(0);
    }


    /**
     * Resolves the executor for a profile by trying the exact key first, then, only when strict
     * mode is off, the "_default" entry. For a profile "t1" with no entry in non-strict mode, the
     * "_default" executor is returned; in strict mode the same lookup throws. Either miss throws a
     * RuntimeException synchronously, so routed callers get an exception rather than a failed
     * stage.
     */
    private EntityServiceExecutor getTenantRelatedExecutor(String profile) {
        EntityServiceExecutor entityServiceExecutor = entityServiceMapping.get(profile);
        if (entityServiceExecutor == null) {
            if (multiTenantConfig.isStrict()) {
                throw new RuntimeException("No Related Tenant OQS in Strict Mode");
            }
            // The default lookup happens only after strict mode is ruled out, so strict mode never
            // reaches the default entry.
            entityServiceExecutor = entityServiceMapping.get("_default");
            if (entityServiceExecutor == null) {
                throw new RuntimeException("Fatal");
            }
        }
        return entityServiceExecutor;
    }


    @Override
    public CompletionStage<OperationResult> selectOne(EntityUp entityUp,
        StickySession stickySession,
        String transId, String profile) {
        // The original profile is forwarded even when the default executor was chosen, so that
        // executor receives a profile the map has no key for.
        return getTenantRelatedExecutor(profile).selectOne(entityUp, stickySession, transId, profile);
    }

    @Override
    public CompletionStage<OperationResult> removeMulti(List<EntityUp> entityUpList,
        boolean isForce,
        StickySession stickySession,
        String transId,
        String profile,
        String userDisplayName, String userName
    ) {
        return getTenantRelatedExecutor(profile).removeMulti(entityUpList, isForce,
            stickySession, transId, profile, userDisplayName, userName);
    }

    @Override
    public CompletionStage<OperationResult> remove(EntityUp entityUp,
        boolean isForce, StickySession stickySession,
        String transId,
        String profile,
        String userDisplayName, String userName
    ) {
        return getTenantRelatedExecutor(profile)
            .remove(entityUp, isForce, stickySession, transId, profile, userDisplayName, userName);
    }

    @Override
    public CompletionStage<OperationResult> buildMulti(IEntityClass entityClass,
        List<WrappedValueContext> valueContext,
        StickySession stickySession,
        String transId,
        String profile) {
        return getTenantRelatedExecutor(profile)
            .buildMulti(entityClass, valueContext, stickySession, transId, profile);
    }

    @Override
    public CompletionStage<OperationResult> build(IEntityClass entityClass,
        List<Tuple2<IEntityField, Object>> valueTuple,
        StickySession stickySession,
        String transId,
        String profile,
        Long id,
        List<Tuple2<IEntityField, Map<String, Object>>> contextField) {
        return getTenantRelatedExecutor(profile)
            .build(entityClass, valueTuple, stickySession, transId, profile, id, contextField);
    }

    @Override
    public CompletionStage<OperationResult> updateMulti(IEntityClass entityClass,
        List<WrappedValueContext> valueContext,
        StickySession stickySession, String transId, boolean isReplace,
        String profile) {
        return getTenantRelatedExecutor(profile).updateMulti(entityClass, valueContext, stickySession, transId, isReplace, profile);
    }

    @Override
    public CompletionStage<OperationResult> updateById(IEntityClass entityClass, Long id,
        List<Tuple2<IEntityField, Object>> valueTuple,
        List<Tuple2<IEntityField, Map<String, Object>>> contextField,
        StickySession stickySession,
        String transId, String profile, boolean isReplace, Integer version) {
        return getTenantRelatedExecutor(profile)
            .updateById(entityClass, id, valueTuple, contextField, stickySession, transId, profile,
                isReplace, version);
    }

    @Override
    public CompletionStage<OperationResult> updateByCondition(IEntityClass entityClass,
        SelectByCondition selectByCondition,
        List<Tuple2<IEntityField, Object>> valueTuple,
        StickySession stickySession,
        String transId, String profile, boolean isReplace) {
        return getTenantRelatedExecutor(profile)
            .updateByCondition(entityClass, selectByCondition, valueTuple, stickySession, transId, profile,
                isReplace);
    }

    /**
     * getClient also routes through the fallback, so a non-strict miss yields the default
     * executor's client.
     */
    @Override
    public EntityServiceClient getClient(String profile) {
        return getTenantRelatedExecutor(profile).getClient(profile);
    }

    @Override
    public CompletionStage<OperationResult> selectByConditions(SelectByCondition selectByCondition,
        SelectByTree tree,
        StickySession stickySession, String transId, String profile, boolean isSimplify) {
        return getTenantRelatedExecutor(profile).selectByConditions(selectByCondition, tree, stickySession, transId, profile, isSimplify);
    }

    @Override
    public CompletionStage<OperationResult> selectByTree(SelectByTree selectByTree,
        StickySession stickySession,
        String transId, String profile, boolean isSimplify) {
        return getTenantRelatedExecutor(profile)
            .selectByTree(selectByTree, stickySession, transId, profile, isSimplify);
    }

    @Override
    public CompletionStage<ChangelogResponseList> getChangelogList(ChangelogRequest changelogRequest) {
        // Changelog requests carry no profile to route on, so this method and the three after it
        // throw synchronously instead of returning a failed stage.
        throw new RuntimeException("not supported");
    }

    @Override
    public CompletionStage<OperationResult> replay(ReplayRequest replayRequest) {
        throw new RuntimeException("not supported");
    }

    @Override
    public CompletionStage<ChangelogCountResponse> getChangelogCount(ChangelogCountRequest request) {
        throw new RuntimeException("not supported");
    }

    @Override
    public CompletionStage<OperationResult> expand(TransRequest trans) {
        throw new RuntimeException("not supported");
    }
}
