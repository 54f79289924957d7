// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.dto;

/**
 * Stand-in for the data-permission client's rule: the rule conditions (a SQL where-clause text
 * for Category.SQL) restrict the rows of the entity class with id metaDataId.
 */
public class RuleDTO {

    private Long metaDataId;

    private Status status;

    private Category category;

    private String ruleConditions;

    public Long getMetaDataId() {
        return metaDataId;
    }

    public void setMetaDataId(Long metaDataId) {
        this.metaDataId = metaDataId;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public String getRuleConditions() {
        return ruleConditions;
    }

    public void setRuleConditions(String ruleConditions) {
        this.ruleConditions = ruleConditions;
    }

    @Override
    public String toString() {
        return "RuleDTO{metaDataId=" + metaDataId + ", status=" + status + ", category=" + category
            + ", ruleConditions=" + ruleConditions + "}";
    }
}
