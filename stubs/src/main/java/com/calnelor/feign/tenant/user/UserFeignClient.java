// Stand-in for the tenant user-center client (com.calnelor.feign.tenant.user), which no registry serves.
package com.calnelor.feign.tenant.user;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;

/**
 * Stand-in for the user center's remote client.
 */
public interface UserFeignClient {

    /**
     * The user's extra info: only the parts whose ExtraInfo bit is set in extraInfoDimension are
     * filled. Fails when the user is unknown.
     */
    AuthorizedUser userInfo(Long userId, int extraInfoDimension);
}
