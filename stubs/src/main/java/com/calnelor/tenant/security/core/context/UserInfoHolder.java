// Stand-in for the tenant security client (com.calnelor.tenant.security), which no registry serves.
package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

/**
 * Stand-in for the tenant security client's holder of the logged-in user, bound to the current
 * thread.
 */
public final class UserInfoHolder {

    private static final ThreadLocal<IAuthorizedUser> CURRENT = new ThreadLocal<>();

    private UserInfoHolder() {
    }

    /**
     * The user logged in on this thread, or null.
     */
    public static IAuthorizedUser currentUser() {
        return CURRENT.get();
    }

    /**
     * Logs the user in on this thread.
     */
    public static void put(IAuthorizedUser user) {
        CURRENT.set(user);
    }

    /**
     * Logs this thread's user out.
     */
    public static void clear() {
        CURRENT.remove();
    }
}
