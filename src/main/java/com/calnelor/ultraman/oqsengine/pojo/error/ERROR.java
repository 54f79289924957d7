package com.calnelor.ultraman.oqsengine.pojo.error;

/**
 * Error kinds reported by the engine. The ordinal is the wire code (sent in affectedRow), so the
 * order of the constants must not change.
 */
public enum ERROR {

    /**
     * UNKNOWN is code 0. New kinds go only at the end.
     */
    UNKNOWN,

    REACH_MAX_SLOT,

    VALIDATION_ERROR
}
