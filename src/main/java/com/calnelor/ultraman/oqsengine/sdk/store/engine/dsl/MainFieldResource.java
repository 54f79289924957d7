package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * One field of the current class (or of its parents), named by its code.
 */
public class MainFieldResource extends ResourcePart {

    private final String fieldCode;

    public MainFieldResource(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    @Override
    public String toString() {
        // This is also the text form, so a field code equal to "*" would parse back as
        // FieldsResource.
        return fieldCode;
    }
}
