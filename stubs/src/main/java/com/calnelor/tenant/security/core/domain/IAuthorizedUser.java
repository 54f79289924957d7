// Stand-in for the tenant security client (com.calnelor.tenant.security), which no registry serves.
package com.calnelor.tenant.security.core.domain;

import java.util.Set;

/**
 * Stand-in for the tenant security client's logged-in user: its id and the companies and current
 * orgs it belongs to (either set may be null when not loaded).
 */
public interface IAuthorizedUser {

    Long getId();

    Set<Org> getCompanies();

    Set<Org> getCurrentOrgs();
}
