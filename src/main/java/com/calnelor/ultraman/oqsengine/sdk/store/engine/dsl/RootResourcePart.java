package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * The entity class a path starts from, named by its code.
 */
public class RootResourcePart extends ResourcePart {

    private final String code;

    public RootResourcePart(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Always the first part; parse takes the first segment as it is, whatever its form.
        return code;
    }
}
