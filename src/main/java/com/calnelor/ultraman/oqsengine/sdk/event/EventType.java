package com.calnelor.ultraman.oqsengine.sdk.event;

/**
 * Kinds of entity events, named as the engine names them.
 */
public enum EventType {
    /**
     * Renaming a constant changes the string that getType reports to the engine.
     */
    ENTITY_BUILD,
    ENTITY_DELETE,
    ENTITY_REPLACE
}
