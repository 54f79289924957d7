/*
 * Answers the ORG_ID key with the ids of the user's current orgs, collected into a list in the
 * set's iteration order.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class OrgIdExtractor implements TenantInfoExtractor {
    @Override
    public boolean require(String key) {
        // Matching is exact and case-sensitive, so "org_id" is not accepted.
        return "ORG_ID".equals(key);
    }

    @Override
    public Object extract(IAuthorizedUser user, IEntityField entityField, String key) {
        // A user with no current orgs set gives an empty list rather than null.
        Set<Org> orgs = Optional.ofNullable(user.getCurrentOrgs()).orElseGet(Collections::emptySet);

        List<Long> orgIds = orgs.stream().map(x -> x.getOrgId()).collect(Collectors.toList());

        return orgIds;
    }
}
