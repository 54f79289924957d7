package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * A node of a query expression tree. Every node can carry the context it is evaluated in.
 */
public abstract class ExpNode {

    /**
     * Null until setExpContext is called.
     */
    private ExpContext expContext;

    /**
     * Each subclass calls the visit overload for its own type.
     */
    public abstract <T> T accept(ExpVisitor<T> visitor);

    public void setExpContext(ExpContext expContext) {
        this.expContext = expContext;
    }

    public ExpContext getExpContext() {
        return expContext;
    }
}
