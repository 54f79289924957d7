package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * All columns of the current class; a path holding it is a multi-resource path.
 */
public class FieldsResource extends ResourcePart {

    @Override
    public String toString() {
        // parse reads "*" back as a FieldsResource only when it is the last segment.
        return ResourcePath.ALL;
    }
}
