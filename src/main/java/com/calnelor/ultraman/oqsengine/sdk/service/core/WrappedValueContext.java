/*
 * Bundles one entity's field values, id and per-field context maps so that a list of them can
 * drive the bulk build and update calls. The constructor stores the given lists without copying
 * them, and the getters return those same references, so a change made through either side is
 * visible to the other.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.core;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

public class WrappedValueContext {

    private List<Tuple2<IEntityField, Object>> valueTuple;

    private Long id;

    private List<Tuple2<IEntityField, Map<String, Object>>> contextField;

    public WrappedValueContext(
        List<Tuple2<IEntityField, Object>> valueTuple,
        Long id,
        List<Tuple2<IEntityField, Map<String, Object>>> contextField) {
        this.valueTuple = valueTuple;
        this.id = id;
        this.contextField = contextField;
    }

    public List<Tuple2<IEntityField, Object>> getValueTuple() {
        return valueTuple;
    }

    public Long getId() {
        return id;
    }

    public List<Tuple2<IEntityField, Map<String, Object>>> getContextField() {
        return contextField;
    }

}
