/*
 * Runs create, update and delete for entity classes through EntityFacade. Each call blocks on the
 * asynchronous result and turns its Either into a string count or id, or into an exception.
 * Request bodies pass through recreate before they reach the facade. Batch create retries as
 * one-by-one creates inside a single transaction when the engine reports gRPC UNIMPLEMENTED.
 * Delete merges the ambient ContextService context with the caller's context, then cascades to the
 * one-to-many children named under the "relations" key, which findAllByRelation finds by paging
 * forward on an id cursor.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.exception.OptimizeConflictException;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus.OriginStatus;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.calnelor.ultraman.oqsengine.sdk.utils.IteratorUtils;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class OqsMutationProvider implements MutationProvider {

    private Logger logger = LoggerFactory.getLogger(OqsMutationProvider.class);

    /**
     * Set through the constructor; every engine call in this class goes through it.
     */
    @Autowired
    private final EntityFacade entityFacade;

    /**
     * Used only by the one-by-one fallback in batchCreate.
     */
    @Autowired
    private OqsTransactionManager transactionManager;

    /**
     * Supplies the ambient context that batchCreate's fallback and delete merge under the caller's
     * context.
     */
    @Autowired
    private ContextService contextService;

    public OqsMutationProvider(EntityFacade entityFacade) {
        this.entityFacade = entityFacade;
    }

    @Override
    public boolean accept(IEntityClass entityClass) {
        // Accepts every entity class whose type is not 1, while OqsQueryProvider accepts only type
        // 0.
        return entityClass.getType() != 1;
    }

    @Override
    public String create(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context) {
        // join() blocks the caller until the facade completes; a Right holds the new id, which is
        // returned as a string.
        Either<CreateOneResult, Long> result = entityFacade
            .create(entityClass, recreate(body), context).toCompletableFuture().join();

        return result.map(x -> x.toString()).getOrElseGet(x -> {
            // A half success still carries the id, so it is returned as if the create had
            // succeeded; any other failure is thrown with the result's message.
            if (x.getOriginCause() == OriginStatus.HALF_SUCCESS) {
                return String.valueOf(x.getId());
            }
            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public String batchCreate(IEntityClass entityClass, List<Map<String, Object>> inputBodies,
                              Map<String, Object> context) {
        // The fallback below reuses these bodies, so each body is recreated only once.
        List<Map<String, Object>> newBodies =
                inputBodies.stream().map(x -> recreate(x)).collect(Collectors.toList());

        Either<CreateMultiResult, Integer> createResult =
            entityFacade.createMulti(entityClass, newBodies, context).toCompletableFuture().join();

        if (createResult.isLeft()) {
            CreateMultiResult left = createResult.getLeft();
            // HALF_SUCCESS returns the inserted row count held in the result instead of failing.
            if (left.getOriginCause() == OriginStatus.HALF_SUCCESS) {
                logger.warn("Half Success detected for {}", left.getOriginCause());
                return left.getInsertedRows().toString();
            } else if (left.getOriginCause() == OriginStatus.EXCEPTION) {
                Throwable ex = left.getEx();
                // Only an EXCEPTION whose RuntimeException wraps a gRPC status of UNIMPLEMENTED
                // starts the per-body fallback; any other exception, and any other origin cause,
                // falls through to the final throw.
                if (ex != null && ex instanceof RuntimeException && ex.getCause() instanceof StatusRuntimeException
                    && (((StatusRuntimeException) ex.getCause()).getStatus().getCode() == Status.Code.UNIMPLEMENTED)) {
                    try {
                        // A holder object is needed because the lambda can capture only
                        // effectively final variables; the count is read from it after the
                        // transaction, not taken from transactionExecution's return value.
                        AtomicInteger insertedRow = new AtomicInteger();

                        // All single creates share one REQUIRED transaction, so a hard failure on
                        // any body rolls back those already created. Its id is in the ambient
                        // context, merged under the caller's as delete does.
                        transactionManager.transactionExecution(Propagation.REQUIRED, -1, "roll back one by one", null, null, () -> {
                            Map<String, Object> all = contextService.getAll();
                            all.putAll(context);

                            newBodies.forEach(x -> {
                                Either<CreateOneResult, Long> resultOneByOne =
                                        entityFacade.create(entityClass, x, all).toCompletableFuture().join();
                                if (resultOneByOne.isLeft()) {
                                    CreateOneResult oneByOneResult = resultOneByOne.getLeft();
                                    if (oneByOneResult.getOriginCause() == OriginStatus.HALF_SUCCESS) {
                                        // half success will not be terminated.
                                        logger.warn("Half Success detected for {}", oneByOneResult.getOriginCause());
                                    } else {
                                        // other than half success will be terminated. throw it.
                                        throw new RuntimeException(oneByOneResult.getMessage());
                                    }
                                }
                                // Half-success creates are counted as inserted too, so three
                                // bodies with one half success give "3".
                                insertedRow.incrementAndGet();
                            });
                            return insertedRow.get();
                        });
                        return Integer.toString(insertedRow.get());
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // A Right gives the inserted count as a string; any Left still left here is thrown as a
        // RuntimeException carrying its message.
        return createResult.mapLeft(ResultStatus::getMessage).map(Object::toString)
            .getOrElseThrow(x -> new RuntimeException(x));
    }

    @Override
    public String update(IEntityClass entityClass, long id, Map<String, Object> body, Map<String, Object> context) {
        // 这里进行数据结构的转化传递.
        Either<UpdateOneResult, Integer> result = entityFacade.updateById(entityClass, id, recreate(body),
                context).toCompletableFuture().join();

        // HALF_SUCCESS reports "1" and NOT_FOUND reports "0". CONFLICT raises
        // OptimizeConflictException so callers can tell it apart from other errors, and anything
        // else throws with the message.
        return result.map(x -> x.toString()).getOrElseGet(x -> {
            if (x.getOriginCause() == OriginStatus.HALF_SUCCESS) {
                return String.valueOf(1);
            } else if (x.getOriginCause() == OriginStatus.NOT_FOUND) {
                return String.valueOf(0);
            } else if (x.getOriginCause() == OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            }

            throw new RuntimeException(x.getMessage());
        });
    }

    @Override
    public String batchUpdate(IEntityClass entityClass, List<Map<String, Object>> inputBodies,
                              Map<String, Object> context) {
        // Built the same way as batchCreate but with no per-body retry; HALF_SUCCESS is the only
        // failure turned into a count.
        List<Map<String, Object>> newBodies =
                inputBodies.stream().map(x -> recreate(x)).collect(Collectors.toList());

        Either<UpdateMultiResult, Integer> updateMultiResult =
            entityFacade.updateMulti(entityClass, newBodies, context).toCompletableFuture().join();

        if (updateMultiResult.isLeft()) {
            UpdateMultiResult left = updateMultiResult.getLeft();
            if (left.getOriginCause() == OriginStatus.HALF_SUCCESS) {
                logger.warn("Half Success detected for {}", left.getOriginCause());
                return left.getUpdatedRows().toString();
            }
        }

        return updateMultiResult.mapLeft(ResultStatus::getMessage).map(Object::toString)
            .getOrElseThrow(x -> new RuntimeException(x));
    }

    /**
     * Returns the records of the class reached through the named one-to-many relation whose
     * relation id equals mainRecordId. It returns an empty iterator when entityClass is null, when
     * no such relation exists, or when the reader cannot resolve the related class.
     */
    private Iterator<Record> findAllByRelation(IEntityClass entityClass, String toManyRelationCode,
                                               Long mainRecordId, Map<String, Object> context) {

        IEntityClass type = entityClass;

        // 检查类型, 首先需要是其中的一对多的关系.
        if (type != null) {
            // Relation type and name are both compared without regard to case; if several
            // relations match, findAny takes one of them.
            Optional<Relation> related =
                    type.relations().stream().filter(
                            x -> x.getRelationType().equalsIgnoreCase(FieldLikeRelationType.ONE2MANY.getName())
                                    && x.getName().equalsIgnoreCase(toManyRelationCode)).findAny();
            if (related.isPresent()) {
                Optional<IEntityClass> relatedEntityClassOp =
                        entityFacade.getReader(type, context).relatedEntityClass(related.get().getName());
                if (relatedEntityClassOp.isPresent()) {
                    IEntityClass relatedEntityClass = relatedEntityClassOp.get();
                    // 这里需要强制describe 关联的字段.
                    entityFacade.getEntityClassEngine().describe(
                            relatedEntityClass, entityFacade.getFetcher().getProfile(context));

                    // 反向查询
                    ExpQuery newQuery = new ExpQuery();
                    // Kept as a single instance because the cursor update below puts this same
                    // field back into the "$id" condition.
                    ExpField expId = ExpField.field("id");
                    // The second filter carries the mark "$id" so the callback can find it. It
                    // starts as id > 0, and the ascending id sort lets it serve as a cursor.
                    newQuery
                            .filters(
                                    ExpCondition.call(ExpOperator.EQUALS,
                                            ExpField.field(toManyRelationCode + ".id"),
                                            ExpValue.from(mainRecordId)
                                    )
                            ).filters(
                            ExpCondition.call(
                                    "$id", ExpOperator.GREATER_THAN, expId, ExpValue.from(0)
                            )
                    ).sort(
                            ExpSort.init().withSort("id", "asc")
                    ).range(1, 1000);

                    return entityFacade.queryIterate(relatedEntityClass, newQuery,
                            (query, record) -> {
                                if (record != null) {
                                    // Rewrites the marked condition's nodes in place to id > the
                                    // given record's id and keeps GREATER_THAN; for a record with
                                    // id 1500 the returned query asks for id > 1500. The list
                                    // returned by getExpNodes must be mutable for this to work.
                                    query.mutateCondition(cond -> {
                                        if ("$id".equals(cond.getMark())) {
                                            List<ExpNode> expNodes = cond.getExpNodes();
                                            expNodes.clear();
                                            expNodes.add(expId);
                                            expNodes.add(ExpValue.fromSingle(record.getId()));
                                        }
                                    });
                                }
                                // The same query object is returned whether or not it changed; a
                                // null record leaves the cursor as it was.
                                return query;
                            }, x -> x, context).iterator();
                }

                // 是可以忽略的错误类型.
                return Collections.emptyIterator();
            }
        }

        return Collections.emptyIterator();
    }


    @OqsTransactional(propagation = Propagation.REQUIRED)
    @Override
    public String delete(IEntityClass entityClass, long id, Map<String, Object> context) {
        // The class group is described first so that child classes can be resolved by relation
        // code after the main delete.
        IEntityClassGroup group = entityFacade.getEntityClassEngine().describe(entityClass,
                entityFacade.getFetcher().getProfile(context));

        // Merges the ambient context with the caller's context, and the caller's entries win. This
        // merged map is used for the main delete, the relation lookups and the child deletes.
        Map<String, Object> all = contextService.getAll();
        all.putAll(context);

        // Collects the child delete results so they are checked only after the main result.
        List<Either<DeleteMultiResult, Integer>> detailResult = new ArrayList<>();
        // 1. 删除主项, 尝试解析是否存在级联删除的情况.
        Either<DeleteOneResult, Integer> result = entityFacade.deleteOne(entityClass, id, all).toCompletableFuture().join();

        //2.查看是否存在级联删除的情况
        Object relations = context.get("relations");
        // Relations are read from the caller's context only, not from the merged map. The value's
        // toString is split on commas with no trimming, so "a, b" gives the codes "a" and " b".
        if (null != relations) {
            //2.然后建立准备子查询的查询条件, 子从表的值为主表的id.
            String[] relationArray = relations.toString().split(",");
            Arrays.stream(relationArray).forEach(
                    x -> {
                        // Children are looked up and deleted even when the main delete failed,
                        // because the main result is inspected only after this loop.
                        Iterator<Record> allByRelation = findAllByRelation(entityClass, x, id, all);
                        List<Long> details = IteratorUtils.toStream(allByRelation)
                                .map(record -> record.getId()).collect(Collectors.toList());
                        // An empty child list, or a code the group cannot resolve, is skipped
                        // without any error.
                        if (!details.isEmpty()) {
                            Optional<IEntityClass> relatedEntityClass =
                                    group.relatedEntityClass(x);
                            if (relatedEntityClass.isPresent()) {
                                Either<DeleteMultiResult, Integer> relatedDeleted = entityFacade.deleteMulti(relatedEntityClass.get(), details, all).toCompletableFuture().join();
                                detailResult.add(relatedDeleted);
                            }
                        }
                    }
            );


        }
        // CONFLICT raises OptimizeConflictException, NOT_FOUND returns "0", and any other failure
        // throws with its message.
        String mainResult = result.map(x -> x.toString()).getOrElseGet(x -> {
            if (x.getOriginCause() == OriginStatus.CONFLICT) {
                throw new OptimizeConflictException();
            } else if (x.getOriginCause() == OriginStatus.NOT_FOUND) {
                return String.valueOf(0);
            }
            throw new RuntimeException(x.getMessage());
        });
        // collect forces the stream so that getOrElseThrow runs; the first failed child delete
        // throws with its message, or with "null" when the message is null.
        detailResult.stream().map(r ->
                r.getOrElseThrow(deleteMultiResult -> new RuntimeException(Optional.ofNullable(deleteMultiResult.getMessage()).orElse("null"))))
                .collect(Collectors.toList());
        return mainResult;
    }

    @Override
    public String batchDelete(IEntityClass entityClass, List<Long> ids, Map<String, Object> context) {
        // A Left whose origin cause is SUCCESS counts as zero rows deleted, any other Left throws
        // with its message, and a Right returns its count.
        Either<DeleteMultiResult, Integer> result =
                entityFacade.deleteMulti(entityClass, ids, context).toCompletableFuture().join();
        if (result.isLeft()) {
            if (result.getLeft().getOriginCause() == OriginStatus.SUCCESS) {
                return "0";
            } else {
                throw new RuntimeException(result.getLeft().getMessage());
            }
        }
        return result.get().toString();
    }

    @Override
    public String custom(IEntityClass entityClass, String actionName, Map<String, Object> argument,
                         Map<String, Object> all) {
        // Custom actions are not handled here; every call throws.
        throw new RuntimeException("not support");
    }
}
