/*
 * Pairs a failed delete's status and message with the entity id; from maps a throwable to an
 * EXCEPTION result.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/**
 * Result of a failed single delete.
 */
public class DeleteOneResult extends ResultStatus {

    private final Long id;

    public DeleteOneResult(Long id, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.id = id;
    }

    public static DeleteOneResult from(Throwable throwable) {
        // A bare throwable gives no id, so the id is null and getId may return null.
        return new DeleteOneResult(null, OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public Long getId() {
        return id;
    }
}
