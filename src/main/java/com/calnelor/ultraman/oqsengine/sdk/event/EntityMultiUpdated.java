package com.calnelor.ultraman.oqsengine.sdk.event;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

/**
 * Entities were updated by one multi update (post-commit notice); each tuple holds the values
 * before and the whole entity after.
 */
public class EntityMultiUpdated {

    private final String code;

    private final List<Tuple2<Map<String, Object>, Map<String, Object>>> data;

    private final Map<String, Object> context;

    public EntityMultiUpdated(String code, List<Tuple2<Map<String, Object>, Map<String, Object>>> data, Map<String, Object> context) {
        this.code = code;
        this.data = data;
        this.context = context;
    }

    public String getCode() {
        return code;
    }

    public List<Tuple2<Map<String, Object>, Map<String, Object>>> getData() {
        return data;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
