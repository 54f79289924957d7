package com.calnelor.ultraman.oqsengine.sdk.service;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

/**
 * Blocking entity API over the facade: metadata look-up, single-record and condition reads and
 * writes. Failures come back as the Left of an Either, with a message.
 */
public interface EntityService {

    /**
     * Prepares an entity class on the engine.
     */
    CompletionStage<OperationResult> prepare(IEntityClass entityClass);

    /**
     * The lookups give an empty Optional, not a Left, when nothing matches.
     */
    Optional<IEntityClass> load(String code);

    Optional<IEntityClass> load(String code, String version);

    Optional<IEntityClass> loadByCode(String code);

    Optional<IEntityClass> loadByCode(String code, String version);

    /**
     * Runs the callable in a new transaction, committed when it returns and rolled back when it
     * throws.
     */
    <T> Either<String, T> transactionalExecute(Callable<T> supplier);

    /**
     * Runs the supplier through the named flow and retries it while it gives a Left.
     */
    <T> Either<String, T> retryExecute(String name, Supplier<Either<String, T>> supplier);

    /**
     * long, not Long, so a null id cannot be passed here, unlike deleteOne and updateById.
     */
    Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id);

    Either<String, Integer> deleteOne(IEntityClass entityClass, Long id);

    Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> body);

    Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body);

    /**
     * A plain Integer, not an Either, so a failure cannot come back as a Left here.
     */
    Integer count(IEntityClass entityClass, ConditionQueryRequest condition);

    Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest condition);

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest condition);

    Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest condition);

    Either<String, Long> create(IEntityClass entityClass, Map<String, Object> body);

    /**
     * A plain list, with no Either to carry a failure message.
     */
    List<IEntityClass> loadSonByCode(String bocode, String tenantId);

    List<IEntityClass> loadSonByCode(String bocode, String tenantId, String version);

    List<IEntityClass> getEntityClasss();

    Either<String, Integer> updateByCondition(IEntityClass entityClass, ConditionQueryRequest condition, Map<String, Object> body);
}
