package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * Entities were deleted by one multi delete (post-commit notice); data holds their last values.
 */
public class EntityMultiDeleted {

    private final String code;

    private final List<Map<String, Object>> data;

    private final Map<String, Object> context;

    public EntityMultiDeleted(String code, List<Map<String, Object>> data, Map<String, Object> context) {
        this.code = code;
        this.data = data;
        this.context = context;
    }

    public String getCode() {
        return code;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
