package com.calnelor.ultraman.oqsengine.sdk.event;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

/**
 * Entities were updated by one multi update (in-transaction notice); each tuple holds the values
 * before and the whole entity after.
 */
public class EntityMultiUpdatedInTrans extends EntityMultiEvent<List<Tuple2<Map<String, Object>, Map<String, Object>>>> {

    /**
     * Tuple _1 holds the values before and _2 the whole entity after; the list is kept as passed,
     * not copied.
     */
    public EntityMultiUpdatedInTrans(String code, List<Tuple2<Map<String, Object>, Map<String, Object>>> data, Map<String, Object> context) {
        super(code, data, context);
    }
}
