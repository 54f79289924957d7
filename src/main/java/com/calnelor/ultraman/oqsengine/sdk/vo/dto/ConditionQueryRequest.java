package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import java.util.List;
import java.util.Set;

/**
 * A query given as plain data: conditions (all must hold), sorts, the projected fields, the keys
 * of the returned maps and the page (pageNo starts at 1).
 */
public class ConditionQueryRequest {

    private Set<String> stringKeys;

    private List<String> projects;

    private List<Condition> conditions;

    private List<Sort> sorts;

    private Integer pageNo;

    private Integer pageSize;

    public ConditionQueryRequest() {
    }

    public Set<String> getStringKeys() {
        return stringKeys;
    }

    public void setStringKeys(Set<String> stringKeys) {
        this.stringKeys = stringKeys;
    }

    public List<String> getProjects() {
        return projects;
    }

    public void setProjects(List<String> projects) {
        this.projects = projects;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * One condition: field, operator (an ExpOperator short name such as "eq" or "in") and the
     * values as text.
     */
    public static class Condition {

        private String field;

        private String operator;

        private List<String> values;

        public Condition() {
        }

        public Condition(String field, String operator, List<String> values) {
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
    }

    /**
     * One sort: field and order ("asc" or "desc").
     */
    public static class Sort {

        private String field;

        private String order;

        public Sort(String field, String order) {
            this.field = field;
            this.order = order;
        }

        public String getField() {
            return field;
        }

        public String getOrder() {
            return order;
        }
    }
}
