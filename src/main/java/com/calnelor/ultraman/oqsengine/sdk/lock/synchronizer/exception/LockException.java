package com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.exception;

/**
 * A remote lock could not be obtained.
 */
public class LockException extends Exception {

    /**
     * Checked, so callers of a lock must handle a failed acquire.
     */
    public LockException(String message) {
        super(message);
    }
}
