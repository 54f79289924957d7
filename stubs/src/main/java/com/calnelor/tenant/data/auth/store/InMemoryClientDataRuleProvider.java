// Stand-in for the data-permission client (com.calnelor.tenant.data.auth), which no registry serves.
package com.calnelor.tenant.data.auth.store;

import com.calnelor.tenant.data.auth.dto.RuleDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the data-permission service: answers with the rules a caller puts in (the rules of
 * the one current user).
 */
public class InMemoryClientDataRuleProvider implements ClientDataRuleProvider {

    private final List<RuleDTO> rules = new CopyOnWriteArrayList<>();

    public void add(RuleDTO rule) {
        rules.add(rule);
    }

    @Override
    public List<RuleDTO> currentUserDataRules() {
        return new ArrayList<>(rules);
    }
}
