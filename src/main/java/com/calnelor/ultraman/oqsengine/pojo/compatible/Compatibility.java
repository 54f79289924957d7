package com.calnelor.ultraman.oqsengine.pojo.compatible;

/**
 * Switches for behaviour kept for older engines.
 */
public enum Compatibility {

    /**
     * Related fields are sent as "_rel.field"; without it the leading "_" is dropped.
     */
    UNDERSCORE_JOIN_FIELD,

    /**
     * Related fields are sent without their identifier flag.
     */
    NO_IDENTIFIER
}
