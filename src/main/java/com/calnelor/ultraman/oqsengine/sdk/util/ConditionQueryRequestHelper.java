package com.calnelor.ultraman.oqsengine.sdk.util;

import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers for ConditionQueryRequest.
 */
public class ConditionQueryRequestHelper {

    private static final String ID_FIELD = "id";

    private static final String IN = "in";

    /**
     * A copy of the request whose conditions also require id in ids; the request itself is not
     * changed. Null ids give the request as it is, a null request stands for an empty one.
     */
    public static ConditionQueryRequest build(List<Long> ids, ConditionQueryRequest request) {
        ConditionQueryRequest source = request == null ? new ConditionQueryRequest() : request;
        if (ids == null) {
            return source;
        }

        // Only the fields copied below carry over. The condition list is rebuilt so that adding
        // the id condition does not add to the source's own list.
        ConditionQueryRequest result = new ConditionQueryRequest();
        result.setStringKeys(source.getStringKeys());
        result.setProjects(source.getProjects());
        result.setSorts(source.getSorts());
        result.setPageNo(source.getPageNo());
        result.setPageSize(source.getPageSize());

        List<ConditionQueryRequest.Condition> conditions = new ArrayList<>();
        if (source.getConditions() != null) {
            conditions.addAll(source.getConditions());
        }
        // Ids are sent as strings, e.g. [3, 7] gives ["3", "7"]. An empty ids list still adds an
        // id-in condition, with no values.
        conditions.add(new ConditionQueryRequest.Condition(ID_FIELD, IN,
                ids.stream().map(String::valueOf).collect(Collectors.toList())));
        result.setConditions(conditions);
        return result;
    }
}
