/*
 * Defines an unchecked exception that reports partial success: it carries an id, a row count and a
 * map of failed entries keyed by string, along with a message.
 */
package com.calnelor.ultraman.oqsengine.sdk.exception;

import java.util.Map;

public class HalfSuccessException extends RuntimeException {

    private long id;
    private int rows;
    private Map<String, String> failedMap;

    /**
     * Used when no row count is known, so rows is recorded as 0.
     */
    public HalfSuccessException(long id, Map<String, String> failedMap, String message) {
        this(id, 0, failedMap, message);
    }

    public HalfSuccessException(long id, int rows, Map<String, String> failedMap, String message) {
        super(message);
        this.id = id;
        this.failedMap = failedMap;
        this.rows = rows;
    }

    public long getId() {
        return id;
    }

    public Map<String, String> getFailedMap() {
        return failedMap;
    }

    public int getRows() {
        return rows;
    }
}
