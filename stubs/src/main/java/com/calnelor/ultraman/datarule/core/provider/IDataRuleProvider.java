// Stand-in for the data-rule service client (com.calnelor.ultraman.datarule), which no registry serves.
package com.calnelor.ultraman.datarule.core.provider;

import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the data-rule service's client.
 */
public interface IDataRuleProvider {

    /**
     * The current user's rule nodes for each of the given entity class ids that has rules.
     */
    Map<Long, List<RuleNodeDTO>> currentUserDataRules(List<Long> metadataIds);
}
