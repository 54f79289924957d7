package com.calnelor.ultraman.oqsengine.sdk.query.tree.dsl;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;

import java.util.Collections;
import java.util.List;

/**
 * A node of a condition tree: either a logical node (AND / OR over its children) or a leaf
 * condition "field operator values".
 */
public class ConditionNode {

    private final ExpOperator operator;

    private final String field;

    private final List<String> values;

    private ConditionNode(ExpOperator operator, String field, List<String> values) {
        this.operator = operator;
        this.field = field;
        this.values = values;
    }

    /**
     * A logical node; operator is AND or OR.
     */
    public static ConditionNode logical(ExpOperator operator) {
        // Logical nodes carry an immutable empty value list, never null.
        return new ConditionNode(operator, null, Collections.<String>emptyList());
    }

    public static ConditionNode condition(String field, ExpOperator operator, List<String> values) {
        // The values are stored as given, with no copy and no null check.
        return new ConditionNode(operator, field, values);
    }

    public boolean isLogical() {
        // Only AND and OR count as logical; DUMMY and the comparisons are leaves.
        return operator == ExpOperator.AND || operator == ExpOperator.OR;
    }

    public ExpOperator getOperator() {
        return operator;
    }

    /**
     * The field of a leaf, null for a logical node.
     */
    public String getField() {
        return field;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // A leaf prints as, for example, "amount gt [10]".
        return isLogical() ? operator.getShortName() : field + " " + operator.getShortName() + " " + values;
    }
}
