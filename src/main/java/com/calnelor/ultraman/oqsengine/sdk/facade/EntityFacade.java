package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateMultiResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Entity operations against the engine: metadata lookup, create, update, delete and query.
 * Failures come back as the Left side carrying a result status; the context map carries the
 * transaction, sticky session, profile and user keys of the call.
 */
public interface EntityFacade {

    IEntityClassEngine getEntityClassEngine();

    /**
     * The profile fetcher in use, may be null when none is configured.
     */
    ProfileFetcher getFetcher();

    /**
     * Receives the notice that the engine accepted a module's entity classes for a tenant and app.
     */
    void onEvent(MetadataModulePreparedEvent prepareResultEvent);

    /**
     * Sends the entity class to the engine so that it can store entities of it.
     */
    CompletionStage<OperationResult> prepare(IEntityClass entityClass);

    /**
     * Loads an entity class by its numeric id.
     */
    Optional<IEntityClass> load(String boId, String profile);

    /**
     * Loads an entity class by its numeric id in the given version.
     */
    Optional<IEntityClass> load(String boId, String profile, String version);

    /**
     * Like load, but looks the class up by its code instead of its numeric id; an empty Optional
     * means no class matched.
     */
    Optional<IEntityClass> loadByCode(String boCode, String profile);

    Optional<IEntityClass> loadByCode(String boCode, String profile, String version);

    /**
     * Right holds the new entity id. Left holds a CreateOneResult, whose id is 0 when nothing was
     * created.
     */
    CompletionStage<Either<CreateOneResult, Long>> create(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context);

    /**
     * Right holds a row count. A half successful call comes back as Left, carrying the rows
     * inserted so far and the failed entries.
     */
    CompletionStage<Either<CreateMultiResult, Integer>> createMulti(IEntityClass entityClass, List<Map<String, Object>> bodyList, Map<String, Object> context);

    /**
     * Right carries an Integer, and a failure arrives as Left with a DeleteOneResult.
     */
    CompletionStage<Either<DeleteOneResult, Integer>> deleteOne(IEntityClass entityClass, Long id, Map<String, Object> context);

    CompletionStage<Either<DeleteMultiResult, Integer>> deleteMulti(IEntityClass entityClass, List<Long> ids, Map<String, Object> context);

    CompletionStage<Either<UpdateMultiResult, Integer>> updateMulti(IEntityClass entityClass, List<Map<String, Object>> bodyList, Map<String, Object> context);

    /**
     * Same result shape as replaceById. A half successful call comes back as Left, with the values
     * that were not stored in its failed map.
     */
    CompletionStage<Either<UpdateOneResult, Integer>> updateById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context);

    CompletionStage<Either<UpdateOneResult, Integer>> replaceById(IEntityClass entityClass, Long id, Map<String, Object> body, Map<String, Object> context);

    CompletionStage<Either<QueryResult, DataCollection<Record>>> query(ExpContext expContext, ExpRel inputQuery);

    CompletionStage<Either<QueryResult, DataCollection<Record>>> query(IEntityClass entityClass, ExpRel rel, Map<String, Object> context);

    /**
     * Pages through the query lazily; after each page the condition is stepped with the last
     * record of the page and every record is mapped with the transformer.
     */
    <T> Iterable<T> queryIterate(IEntityClass entityClass, ExpRel initRel, BiFunction<ExpRel, Record, ExpRel> conditionTransformer, Function<Record, T> transformer, Map<String, Object> context);

    /**
     * On a thrown failure, the Left QueryOneResult carries id 0 rather than the requested id.
     */
    CompletionStage<Either<QueryOneResult, Record>> findOneById(IEntityClass entityClass, Long id, Map<String, Object> context);

    /**
     * Unlike the other calls there is no Either here, so a failure cannot come back as a Left
     * status.
     */
    CompletionStage<Integer> count(IEntityClass entityClass, ExpRel rel, Map<String, Object> context);

    /**
     * The described view (fields, columns, relations) of the entity class for the context's
     * profile.
     */
    IEntityClassGroup getReader(IEntityClass entityClass, Map<String, Object> context);
}
