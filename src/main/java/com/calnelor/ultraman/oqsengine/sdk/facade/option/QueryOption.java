package com.calnelor.ultraman.oqsengine.sdk.facade.option;

/**
 * Options of a provider query.
 */
public enum QueryOption {
    /**
     * Return the bare row list instead of {"row": rows, "totalCount": total}.
     */
    UNBOX
}
