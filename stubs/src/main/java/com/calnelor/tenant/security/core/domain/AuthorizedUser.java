// Stand-in for the tenant security client (com.calnelor.tenant.security), which no registry serves.
package com.calnelor.tenant.security.core.domain;

import java.util.Set;

/**
 * Stand-in for the tenant security client's user object: a plain bean holding what a caller puts
 * in.
 */
public class AuthorizedUser implements IAuthorizedUser {

    private Long id;

    private Set<Org> companies;

    private Set<Org> currentOrgs;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Set<Org> getCompanies() {
        return companies;
    }

    public void setCompanies(Set<Org> companies) {
        this.companies = companies;
    }

    @Override
    public Set<Org> getCurrentOrgs() {
        return currentOrgs;
    }

    public void setCurrentOrgs(Set<Org> currentOrgs) {
        this.currentOrgs = currentOrgs;
    }

    @Override
    public String toString() {
        return "AuthorizedUser{id=" + id + ", companies=" + companies + ", currentOrgs=" + currentOrgs + "}";
    }
}
