package com.calnelor.ultraman.oqsengine.sdk.facade;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Write side of an entity store; every method answers the result as text.
 */
public interface MutationProvider {

    /**
     * Tells whether this provider serves the given entity class.
     */
    boolean accept(IEntityClass entityClass);

    String create(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context);

    String batchCreate(IEntityClass entityClass, List<Map<String, Object>> inputBodies, Map<String, Object> context);

    String update(IEntityClass entityClass, long id, Map<String, Object> body, Map<String, Object> context);

    String batchUpdate(IEntityClass entityClass, List<Map<String, Object>> inputBodies, Map<String, Object> context);

    String delete(IEntityClass entityClass, long id, Map<String, Object> context);

    String batchDelete(IEntityClass entityClass, List<Long> ids, Map<String, Object> context);

    String custom(IEntityClass entityClass, String actionName, Map<String, Object> argument, Map<String, Object> all);

    /**
     * Copies the body into a new mutable map before it is handed on, so the caller's map is
     * never changed.
     */
    default Map<String, Object> recreate(Map<String, Object> body) {
        // A null body throws NullPointerException here. The copy is shallow, so nested maps and
        // lists are still shared with the caller.
        return new HashMap<>(body);
    }
}
