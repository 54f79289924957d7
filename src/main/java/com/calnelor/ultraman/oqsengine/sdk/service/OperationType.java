package com.calnelor.ultraman.oqsengine.sdk.service;

/**
 * The phase a value passes through: written (create, update, replace), used in a query condition,
 * or read back from the engine (result).
 */
public enum OperationType {
    CREATE,
    UPDATE,
    REPLACE,
    /**
     * Only query-side handlers rewrite values in this phase; plain handlers return them unchanged.
     */
    QUERY,
    RESULT
}
