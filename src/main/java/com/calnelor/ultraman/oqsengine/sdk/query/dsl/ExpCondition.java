package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An operator applied to child nodes: AND/OR over conditions, or a comparison of a field with
 * values. The child list is live and mutable. A condition may carry a mark that lets a caller
 * find it again in the tree.
 */
public class ExpCondition extends ExpNode {

    private final String mark;

    private final ExpOperator operator;

    private final List<ExpNode> expNodes;

    /**
     * TRUE / FALSE for the constant conditions, null otherwise.
     */
    private final Boolean constant;

    private ExpCondition(String mark, ExpOperator operator, List<? extends ExpNode> expNodes, Boolean constant) {
        this.mark = mark;
        this.operator = operator;
        // Always a fresh ArrayList, so callers may add children even when it was built from an
        // immutable or null list.
        this.expNodes = new ArrayList<>();
        if (expNodes != null) {
            this.expNodes.addAll(expNodes);
        }
        this.constant = constant;
    }

    public static ExpCondition call(ExpOperator operator, List<? extends ExpNode> expNodes) {
        return new ExpCondition(null, operator, expNodes, null);
    }

    /**
     * A comparison of the field with the values (null values count as none).
     */
    public static ExpCondition call(ExpOperator operator, ExpField field, List<? extends ExpNode> values) {
        // Has no mark, so this condition cannot be found again by mark.
        return call(null, operator, field, values);
    }

    public static ExpCondition call(String mark, ExpOperator operator, ExpField field, List<? extends ExpNode> values) {
        List<ExpNode> nodes = new ArrayList<>();
        // The field is always child 0 and the values follow in order, for example [field, v1, v2].
        nodes.add(field);
        if (values != null) {
            nodes.addAll(values);
        }
        return new ExpCondition(mark, operator, nodes, null);
    }

    public static ExpCondition alwaysTrue() {
        // Constant conditions use DUMMY and have no children; test them with isAlwaysTrue or
        // isAlwaysFalse, not by the operator.
        return new ExpCondition(null, ExpOperator.DUMMY, Collections.<ExpNode>emptyList(), Boolean.TRUE);
    }

    public static ExpCondition alwaysFalse() {
        return new ExpCondition(null, ExpOperator.DUMMY, Collections.<ExpNode>emptyList(), Boolean.FALSE);
    }

    public String getMark() {
        return mark;
    }

    public ExpOperator getOperator() {
        return operator;
    }

    public List<ExpNode> getExpNodes() {
        return expNodes;
    }

    public boolean isAlwaysTrue() {
        // Null-safe: a non-constant condition is neither always true nor always false.
        return Boolean.TRUE.equals(constant);
    }

    public boolean isAlwaysFalse() {
        return Boolean.FALSE.equals(constant);
    }

    @Override
    public <T> T accept(ExpVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
