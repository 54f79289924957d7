// Stand-in for the data-rule service client (com.calnelor.ultraman.datarule), which no registry serves.
package com.calnelor.ultraman.datarule.domain.dto;

import java.util.List;

/**
 * Stand-in for the data-rule service's rule node: one condition "field operator values", where
 * operator is a query operator short name such as "eq" or "in".
 */
public class RuleNodeDTO {

    private final String field;

    private final String operator;

    private final List<String> values;

    public RuleNodeDTO(String field, String operator, List<String> values) {
        this.field = field;
        this.operator = operator;
        this.values = values;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "RuleNodeDTO{field=" + field + ", operator=" + operator + ", values=" + values + "}";
    }
}
