package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/**
 * Result of a failed query.
 */
public class QueryResult extends ResultStatus {

    /**
     * Carries only the status and message, with no id or rows.
     */
    public QueryResult(OriginStatus originStatus, String message) {
        super(originStatus, message);
    }
}
