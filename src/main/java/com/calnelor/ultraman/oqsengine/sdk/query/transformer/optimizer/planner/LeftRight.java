/*
 * Mutable holder for the first and second operands of a binary RexNode call, used by the OR-to-AND
 * rewrite to read both halves of an AND.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.planner;

import org.apache.calcite.rex.RexNode;

public class LeftRight {
    private RexNode left;
    private RexNode right;

    public LeftRight(RexNode left, RexNode right) {
        this.left = left;
        this.right = right;
    }

    public RexNode getLeft() {
        return left;
    }

    public void setLeft(RexNode left) {
        this.left = left;
    }

    public RexNode getRight() {
        return right;
    }

    public void setRight(RexNode right) {
        this.right = right;
    }
}
