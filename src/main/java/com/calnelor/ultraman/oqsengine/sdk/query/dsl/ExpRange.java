package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * A page of the result: index is the 1-based page number, size the rows per page.
 */
public class ExpRange extends ExpNode {

    /**
     * Boxed, but the int constructor always sets both, so isAll is false for every instance.
     */
    private final Integer index;

    private final Integer size;

    public ExpRange(int index, int size) {
        this.index = index;
        this.size = size;
    }

    public Integer getIndex() {
        return index;
    }

    public Integer getSize() {
        return size;
    }

    /**
     * A range without index or size asks for all rows.
     */
    public boolean isAll() {
        return index == null || size == null;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
