// Stand-in for the tenant security client (com.calnelor.tenant.security), which no registry serves.
package com.calnelor.tenant.security.starter.service;

import com.calnelor.feign.tenant.user.UserFeignClient;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;

/**
 * Stand-in for the tenant security starter's user service: fetches a user's extra info from the
 * user center.
 */
public class AuthorizedService {

    private final UserFeignClient userFeignClient;

    public AuthorizedService(UserFeignClient userFeignClient) {
        this.userFeignClient = userFeignClient;
    }

    /**
     * Asks the user center for the extra info named by the bits of extraInfoDimension (see
     * ExtraInfo) and returns a new user with the given user's id and the fetched companies and
     * current orgs.
     */
    public AuthorizedUser userInfo(AuthorizedUser user, int extraInfoDimension) {
        AuthorizedUser fetched = userFeignClient.userInfo(user.getId(), extraInfoDimension);
        AuthorizedUser result = new AuthorizedUser();
        result.setId(user.getId());
        result.setCompanies(fetched.getCompanies());
        result.setCurrentOrgs(fetched.getCurrentOrgs());
        return result;
    }
}
