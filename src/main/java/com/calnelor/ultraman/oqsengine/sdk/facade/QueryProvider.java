package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.option.QueryOption;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Read side of an entity store.
 */
public interface QueryProvider {

    boolean accept(IEntityClass entityClass);

    /**
     * One row per id, in the order of the ids, null where no row matched.
     */
    CompletableFuture<List<Object>> batchQuery(IEntityClass entityClass, List<String> ids);

    Object query(IEntityClass entityClass, ExpRel expRel, QueryOption... queryOptions);

    /**
     * Copies a result row into a new mutable map; values are kept as they are, so "id" stays a
     * Long.
     */
    default Map<String, Object> normalize(Map<String, Object> row) {
        // The copy is shallow, and a null row throws NullPointerException.
        return new HashMap<>(row);
    }

    /**
     * Whether the option is among the given ones.
     */
    default boolean hasOption(QueryOption[] options, QueryOption option) {
        // Compares by identity, which is exact for enum constants. A null options array throws
        // NullPointerException, and an empty one gives false.
        for (QueryOption each : options) {
            if (each == option) {
                return true;
            }
        }
        return false;
    }
}
