/*
 * Status-only result of a failed update by condition; from maps a throwable to EXCEPTION with its
 * unwrapped message.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/**
 * Result of a failed update by condition.
 */
public class UpdateResult extends ResultStatus {

    public UpdateResult(OriginStatus originStatus, String message) {
        super(originStatus, message);
    }

    public static UpdateResult from(Throwable throwable) {
        return new UpdateResult(OriginStatus.EXCEPTION, messageOf(throwable));
    }
}
