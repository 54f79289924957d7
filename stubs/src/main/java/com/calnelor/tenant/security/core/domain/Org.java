// Stand-in for the tenant security client (com.calnelor.tenant.security), which no registry serves.
package com.calnelor.tenant.security.core.domain;

/**
 * Stand-in for the tenant security client's org (a company or an org unit): a plain bean holding
 * what a caller puts in.
 */
public class Org {

    private Long companyId;

    private Long orgId;

    private String orgCode;

    private String taxNum;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    @Override
    public String toString() {
        return "Org{companyId=" + companyId + ", orgId=" + orgId + ", orgCode=" + orgCode + ", taxNum=" + taxNum + "}";
    }
}
