package com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl;

/**
 * Moves the path to the entity class a relation of the current class points at.
 */
public class RelatedEntityClassResource extends ResourcePart {

    private final String relatedCode;

    public RelatedEntityClassResource(String relatedCode) {
        this.relatedCode = relatedCode;
    }

    public String getRelatedCode() {
        return relatedCode;
    }

    @Override
    public String toString() {
        // The "_" prefix is what parse keys on; relatedCode is kept without it.
        return "_" + relatedCode;
    }
}
