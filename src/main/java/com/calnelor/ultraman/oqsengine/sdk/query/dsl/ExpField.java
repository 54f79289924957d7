package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * A field reference, by name ("code", or "_rel.code" for a related field).
 */
public class ExpField extends ExpNode {

    /**
     * Shared constant for the field named "id".
     */
    public static final ExpField ID = field("id");

    private final String name;

    /**
     * field() is the only factory and always passes null here.
     */
    private final Long id;

    private ExpField(String name, Long id) {
        this.name = name;
        this.id = id;
    }

    public static ExpField field(String name) {
        return new ExpField(name, null);
    }

    public String getName() {
        return name;
    }

    /**
     * The field id, or null when the field is referenced by name.
     */
    public Long getId() {
        return id;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
