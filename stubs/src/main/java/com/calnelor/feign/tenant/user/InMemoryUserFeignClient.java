// Stand-in for the tenant user-center client (com.calnelor.feign.tenant.user), which no registry serves.
package com.calnelor.feign.tenant.user;

import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user center itself: answers from the users a caller puts in, keyed by user id.
 */
public class InMemoryUserFeignClient implements UserFeignClient {

    private final Map<Long, AuthorizedUser> users = new ConcurrentHashMap<>();

    /**
     * Stores (or replaces) the user under its id.
     */
    public void put(AuthorizedUser user) {
        users.put(user.getId(), user);
    }

    @Override
    public AuthorizedUser userInfo(Long userId, int extraInfoDimension) {
        AuthorizedUser stored = userId == null ? null : users.get(userId);
        if (stored == null) {
            throw new IllegalArgumentException("unknown user " + userId);
        }
        AuthorizedUser answer = new AuthorizedUser();
        answer.setId(stored.getId());
        if (asked(extraInfoDimension, ExtraInfo.companies)) {
            answer.setCompanies(stored.getCompanies());
        }
        if (asked(extraInfoDimension, ExtraInfo.currentOrgs)) {
            answer.setCurrentOrgs(stored.getCurrentOrgs());
        }
        return answer;
    }

    private static boolean asked(int extraInfoDimension, ExtraInfo info) {
        return (extraInfoDimension & (1 << info.ordinal())) != 0;
    }
}
