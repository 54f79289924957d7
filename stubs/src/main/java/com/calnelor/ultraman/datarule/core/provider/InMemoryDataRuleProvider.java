// Stand-in for the data-rule service client (com.calnelor.ultraman.datarule), which no registry serves.
package com.calnelor.ultraman.datarule.core.provider;

import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the data-rule service: answers with the rule nodes a caller puts in per entity
 * class id (the rules of the one current user).
 */
public class InMemoryDataRuleProvider implements IDataRuleProvider {

    private final Map<Long, List<RuleNodeDTO>> rules = new ConcurrentHashMap<>();

    /**
     * Sets (or replaces) the rule nodes of the entity class.
     */
    public void put(Long metadataId, List<RuleNodeDTO> ruleNodes) {
        rules.put(metadataId, new ArrayList<>(ruleNodes));
    }

    @Override
    public Map<Long, List<RuleNodeDTO>> currentUserDataRules(List<Long> metadataIds) {
        Map<Long, List<RuleNodeDTO>> result = new HashMap<>();
        for (Long id : metadataIds) {
            List<RuleNodeDTO> nodes = rules.get(id);
            if (nodes != null) {
                result.put(id, new ArrayList<>(nodes));
            }
        }
        return result;
    }
}
