/*
 * Answers the TAX key with the tax numbers of the user's companies, collected into a list in the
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

public class TaxExtractor implements TenantInfoExtractor {
    @Override
    public boolean require(String key) {
        // Matching is exact and case-sensitive, so "tax" is not accepted.
        return "TAX".equals(key);
    }

    @Override
    public Object extract(IAuthorizedUser user, IEntityField entityField, String key) {
        // A user with no companies set gives an empty list rather than null.
        Set<Org> companies = Optional.ofNullable(user.getCompanies()).orElseGet(Collections::emptySet);
        List<String> taxNo = companies.stream().map(x -> x.getTaxNum()).collect(Collectors.toList());

        return taxNo;
    }
}
