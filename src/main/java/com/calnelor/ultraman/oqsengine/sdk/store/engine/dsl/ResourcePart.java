package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * One step of a ResourcePath; the engine dispatches on the concrete kind.
 */
public abstract class ResourcePart {
}
