// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.store;

import com.calnelor.tenant.data.auth.dto.RuleDTO;

import java.util.List;

/**
 * Stand-in for the data-permission client's rule source.
 */
public interface ClientDataRuleProvider {

    /**
     * The data rules of the current user; may throw ClientRuleException.
     */
    List<RuleDTO> currentUserDataRules();
}
