package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * Moves the path to a descendant of the current class, named by its code.
 */
public class SubEntityClassResource extends ResourcePart {

    private final String code;

    public SubEntityClassResource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Parses back as a descendant step only between the first and last segments; as the last
        // one it becomes a field code.
        return ResourcePath.SUB_PREFIX + code;
    }
}
