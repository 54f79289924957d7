/*
 * Serves reads for entity classes through EntityFacade, using the ambient ContextService context,
 * or an empty map when no ContextService is set. Each row comes back as a map passed through
 * normalize and tagged with _entityClassId. batchQuery stays asynchronous and reorders its results
 * to follow the requested ids. query blocks, can log to the active tracing span, and returns
 * either a boxed map or the bare row list.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.facade.option.QueryOption;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryResult;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import io.opentracing.Span;
import io.opentracing.Tracer;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class OqsQueryProvider implements QueryProvider {

    private final EntityFacade entityFacade;

    private final ContextService contextService;

    /**
     * Optional; when it is absent, query skips span logging. The setter lets a tracer be assigned
     * outside injection.
     */
    @Autowired(required = false)
    private Tracer tracer;

    public Tracer getTracer() {
        return tracer;
    }

    public void setTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    public OqsQueryProvider(EntityFacade entityFacade, ContextService contextService) {
        this.entityFacade = entityFacade;
        this.contextService = contextService;
    }

    @Override
    public boolean accept(IEntityClass entityClass) {
        // Only entity classes of type 0 are accepted.
        return entityClass.getType() == 0;
    }

    @Override
    public CompletableFuture<List<Object>> batchQuery(
            IEntityClass entityClass,
            List<String> ids) {

        // A single IN filter fetches every id in one request, with the range sized to the number
        // of ids.
        ExpRel batchSearch = new ExpQuery().filters(
                        ExpCondition.call(ExpOperator.IN,
                                ExpField.ID, ExpValue.from(ids)
                        )
                )
                .range(1, ids.size());

        CompletableFuture<Either<QueryResult, DataCollection<Record>>> eitherCompletableFuture = entityFacade
                .query(entityClass, batchSearch, Optional.ofNullable(contextService).map(ContextService::getAll).orElse(Collections.emptyMap())).toCompletableFuture();
        CompletableFuture<List<Object>> futureResult =
                eitherCompletableFuture.thenApply(either -> either.map(x -> x.getRows().stream().map(record -> {
                            Map<String, Object> row = record.toMap(null);
                            row = normalize(row);

                            // _entityClassId comes from the record's own type id and falls back to
                            // the queried class's id when that is null.
                            row.put("_entityClassId", Optional.ofNullable(record.getTypeId()).orElse(entityClass.id()));
                            return row;
                        }).collect(Collectors.toList()))
                ).thenApply(either -> either.getOrElseThrow(x -> new RuntimeException(x.getMessage())))
                        .thenApply(list -> {
                            List<Object> newList = new ArrayList<>();
                            // Orders the results to follow ids and puts null where no row matched:
                            // ids ["3","1","9"] with rows 1 and 3 gives [row 3, row 1, null]. Each
                            // id must parse as a long, and it matches only a row whose "id" value
                            // is a Long equal to it; repeated ids give repeated entries.
                            for(String id : ids) {
                                Object idRelatedObject = list.stream().filter(x -> x instanceof Map &&
                                        Long.valueOf(id).equals(((Map)x).get("id")))
                                        .findFirst().orElse(null);
                                newList.add(idRelatedObject);
                            }
                            return newList;
                        });

        return futureResult;
    }

    @Override
    public Object query(IEntityClass entityClass, ExpRel expRel, QueryOption... queryOptions) {

        Span currentSpan = null;

        // Span logging happens only when a tracer is set and a span is active.
        if (tracer != null) {
            currentSpan = tracer.activeSpan();
            if (currentSpan != null) {
                currentSpan.log("Start:OqsEngine Query");
            }
        }

        Either<QueryResult, DataCollection<Record>> result = entityFacade.query(entityClass, expRel,
                Optional.ofNullable(contextService).map(ContextService::getAll).orElse(Collections.emptyMap())
        ).toCompletableFuture().join();

        if (currentSpan != null) {
            currentSpan.log("End:OqsEngine Query");
        }

        List<Map<String, Object>> rows = result.map(x -> x.getRows().stream().map(record -> {
            Map<String, Object> row = record.toMap(null);
            row = normalize(row);
            // Tagged the same way as in batchQuery, so both paths return rows of the same shape.
            row.put("_entityClassId", Optional.ofNullable(record.getTypeId()).orElse(entityClass.id()));
            return row;
        }).collect(Collectors.toList())).getOrElseThrow(x -> new RuntimeException(x.getMessage()));

        if (result.isRight()) {
            // Without UNBOX the rows are wrapped together with the result's row count under
            // "totalCount"; with UNBOX the bare list is returned and the count is dropped.
            if (!hasOption(queryOptions, QueryOption.UNBOX)) {
                Map<String, Object> boxed = new HashMap<>();
                boxed.put("row", rows);
                boxed.put("totalCount", result.get().getRowNum());
                return boxed;
            } else {
                return rows;
            }
        } else {
            throw new RuntimeException(result.getLeft().getMessage());
        }
    }
}
