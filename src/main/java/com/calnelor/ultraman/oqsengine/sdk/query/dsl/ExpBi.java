/*
 * Holds two child nodes; accept passes this node to the visitor's ExpBi overload and does not
 * visit left or right itself, leaving both sides to the visitor.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * A pair of nodes (left, right).
 */
public class ExpBi extends ExpNode {

    private final ExpNode left;

    private final ExpNode right;

    public ExpBi(ExpNode left, ExpNode right) {
        this.left = left;
        this.right = right;
    }

    public ExpNode getLeft() {
        return left;
    }

    public ExpNode getRight() {
        return right;
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
