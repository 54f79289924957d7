package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Status of a failed or partly failed facade call: where it came from and a message. Base of
 * every facade result.
 */
public class ResultStatus {

    /**
     * Status names as the engine reports them in OperationResult.originStatus.
     */
    public enum OriginStatus {
        /**
         * Names must match the engine's originStatus values; renaming a constant breaks that
         * match.
         */
        SUCCESS,
        HALF_SUCCESS,
        NOT_FOUND,
        CONFLICT,
        EXCEPTION,
        UNKNOWN
    }

    private final OriginStatus originCause;

    private final String message;

    public ResultStatus(OriginStatus originCause, String message) {
        this.originCause = originCause;
        this.message = message;
    }

    public static ResultStatus from(OriginStatus originStatus, String message) {
        return new ResultStatus(originStatus, message);
    }

    public static ResultStatus exception(Throwable throwable) {
        return new ResultStatus(OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public static ResultStatus exception(String message) {
        return new ResultStatus(OriginStatus.EXCEPTION, message);
    }

    /**
     * The message of the throwable, looking through the CompletionException / ExecutionException
     * wrappers of futures; the class name when the throwable has no message.
     */
    protected static String messageOf(Throwable throwable) {
        Throwable target = throwable;
        // Stops at a wrapper that has no cause, so that the wrapper's own message is used rather
        // than null.
        while ((target instanceof CompletionException || target instanceof ExecutionException)
                && target.getCause() != null) {
            target = target.getCause();
        }
        // Example: a CompletionException wrapping an IllegalStateException with no message yields
        // "java.lang.IllegalStateException".
        return target.getMessage() != null ? target.getMessage() : target.toString();
    }

    public OriginStatus getOriginCause() {
        return originCause;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Uses the subclass's simple name, for example QueryResult{originCause=NOT_FOUND,
        // message='none'}.
        return getClass().getSimpleName() + "{originCause=" + originCause + ", message='" + message + "'}";
    }
}
