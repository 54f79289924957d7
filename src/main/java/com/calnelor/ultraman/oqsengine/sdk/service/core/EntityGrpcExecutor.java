/*
 * Declares the asynchronous entity operations a client issues: preparation, single and conditional
 * reads, creates, updates and removals, plus changelog, replay and expand requests. Every method
 * except getClient returns a CompletionStage, so callers must chain on the stage rather than
 * expect a finished value. Most data operations take a StickySession, a transId and a profile, and
 * the multi-tenant implementation uses the profile to choose which underlying executor serves the
 * call. The changelog, replay and expand methods carry no profile, and that implementation rejects
 * them by throwing.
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
import com.calnelor.ultraman.oqsengine.sdk.metric.SpanLog;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;

public interface EntityGrpcExecutor {

    CompletionStage<OperationResult> prepare(EntityUp in);

    /**
     * Prepares by application id and environment instead of by an EntityUp.
     */
    CompletionStage<OperationResult> prepare(String appId, String env);

    CompletionStage<OperationResult> selectOne(EntityUp entityUp,
                                               StickySession stickySession, String transId, String profile);

    /**
     * isForce and the two user names travel with each removal; removeMulti takes a list of
     * EntityUp where remove takes one.
     */
    CompletionStage<OperationResult> removeMulti(List<EntityUp> entityUpList,
                                                 boolean isForce, StickySession stickySession,
                                                 String transId, String profile, String userDisplayName, String userName);

    CompletionStage<OperationResult> remove(EntityUp entityUp, boolean isForce,
                                            StickySession stickySession, String transId, String profile, String userDisplayName, String userName);

    /**
     * Bulk form of build: each WrappedValueContext bundles the value tuples, id and context maps
     * that build takes as separate arguments.
     */
    CompletionStage<OperationResult> buildMulti(IEntityClass entityClass,
                                                List<WrappedValueContext> valueContext,
                                                StickySession stickySession, String transId, String profile);

    /**
     * valueTuple pairs each field with its value, and contextField pairs a field with a map of
     * extra named entries.
     */
    CompletionStage<OperationResult> build(IEntityClass entityClass,
                                           List<Tuple2<IEntityField, Object>> valueTuple,
                                           StickySession stickySession, String transId, String profile,
                                           Long id, List<Tuple2<IEntityField, Map<String, Object>>> contextField);

    /**
     * Bulk form of updateById without a version; a single isReplace flag covers the whole list.
     */
    CompletionStage<OperationResult> updateMulti(IEntityClass entityClass,
                                                 List<WrappedValueContext> valueContext,
                                                 StickySession stickySession, String transId, boolean isReplace, String profile);

    /**
     * The target entity is chosen by id; version is a boxed Integer passed alongside isReplace.
     */
    CompletionStage<OperationResult> updateById(IEntityClass entityClass,
                                                Long id,
                                                List<Tuple2<IEntityField, Object>> valueTuple,
                                                List<Tuple2<IEntityField, Map<String, Object>>> contextField,
                                                StickySession stickySession, String transId, String profile,
                                                boolean isReplace, Integer version);

    /**
     * Updates the entities chosen by selectByCondition rather than by id, with one set of value
     * tuples for all of them.
     */
    CompletionStage<OperationResult> updateByCondition(IEntityClass entityClass,
                                                       SelectByCondition selectByCondition,
                                                       List<Tuple2<IEntityField, Object>> valueTuple,
                                                       StickySession stickySession, String transId, String profile, boolean isReplace);

    /**
     * Returns the client bound to the given profile directly rather than as a stage.
     */
    EntityServiceClient getClient(String profile);

    /**
     * Takes both a SelectByCondition and a SelectByTree, and isSimplify is passed through as
     * given.
     */
    @SpanLog
    CompletionStage<OperationResult> selectByConditions(SelectByCondition selectByCondition,
                                                        SelectByTree tree,
                                                        StickySession stickySession, String transId, String profile, boolean isSimplify);

    CompletionStage<OperationResult> selectByTree(SelectByTree selectByTree,
                                                  StickySession stickySession, String transId, String profile, boolean isSimplify);

    /**
     * These four requests have no profile argument, so an implementation that routes by profile
     * has nothing to route on.
     */
    CompletionStage<ChangelogResponseList> getChangelogList(ChangelogRequest changelogRequest);

    CompletionStage<OperationResult> replay(ReplayRequest replayRequest);

    CompletionStage<ChangelogCountResponse> getChangelogCount(ChangelogCountRequest request);

    CompletionStage<OperationResult> expand(TransRequest trans);
}
