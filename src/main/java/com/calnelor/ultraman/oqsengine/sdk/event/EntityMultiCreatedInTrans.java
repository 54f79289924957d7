package com.calnelor.ultraman.oqsengine.sdk.event;

import java.util.List;
import java.util.Map;

/**
 * Entities were created by one multi create (in-transaction notice); data holds their values.
 */
public class EntityMultiCreatedInTrans {

    private final String code;

    private final List<Map<String, Object>> data;

    private final Map<String, Object> context;

    public EntityMultiCreatedInTrans(String code, List<Map<String, Object>> data, Map<String, Object> context) {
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
