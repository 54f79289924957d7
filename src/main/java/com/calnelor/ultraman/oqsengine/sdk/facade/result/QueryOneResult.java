/*
 * Pairs a failed lookup's status and message with the looked-up id; from maps a throwable to an
 * EXCEPTION result.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/**
 * Result of a failed lookup by id.
 */
public class QueryOneResult extends ResultStatus {

    private final Long id;

    public QueryOneResult(Long id, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.id = id;
    }

    public static QueryOneResult from(Throwable throwable) {
        // For a throwable the id is 0, not null.
        return new QueryOneResult(0L, OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public Long getId() {
        return id;
    }
}
