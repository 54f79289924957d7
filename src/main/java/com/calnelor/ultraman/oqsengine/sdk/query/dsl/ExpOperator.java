package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

/**
 * Operators of the query tree. The short name is the wire name of the operator (the constant
 * name in FieldConditionUp.Op and FilterNode.Operator).
 */
public enum ExpOperator {

    EQUALS("eq"),
    NOT_EQUALS("ne"),
    GREATER_THAN("gt"),
    GREATER_EQUALS("ge"),
    LESS_THAN("lt"),
    LESS_EQUALS("le"),
    LIKE("like"),
    IN("in"),
    NOT_IN("ni"),
    /**
     * TreeBuilder maps "x BETWEEN a AND b" to this operator, with the values [a, b].
     */
    GREATER_EQ_AND_LESS_EQ("ge_le"),
    GREATER_THAN_AND_LESS_EQ("gt_le"),
    GREATER_THAN_AND_LESS_THAN("gt_lt"),
    GREATER_EQ_AND_LESS_THAN("ge_lt"),
    AND("and"),
    OR("or"),
    /**
     * Marks a constant (always-true / always-false) condition.
     */
    DUMMY("dummy");

    private final String shortName;

    ExpOperator(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * The operator with the given short name, compared ignoring case.
     *
     * @throws IllegalArgumentException for an unknown name
     */
    public static ExpOperator fromShortName(String shortName) {
        // A null name matches no operator, since equalsIgnoreCase(null) is false, so it throws.
        for (ExpOperator operator : values()) {
            // "EQ" and "eq" both give EQUALS.
            if (operator.shortName.equalsIgnoreCase(shortName)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("Unknown operator " + shortName);
    }
}
