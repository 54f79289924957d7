// Stand-in for the platform context library (com.calnelor.tech.base), which no registry serves.
package com.calnelor.tech.base.core.context;

/**
 * Stand-in for the platform's well-known context keys (a holder of key enums, never instantiated).
 */
public final class ContextKeys {

    private ContextKeys() {
    }

    /**
     * Keys whose values are strings.
     */
    public enum StringKeys implements ContextService.ContextKey<String> {
        TENANTID_KEY,
        TENANTCODE_KEY,
        APPCODE,
        TRANSACTION_KEY,
        USER_DISPLAYNAME,
        USERNAME
    }

    /**
     * Keys whose values are longs.
     */
    public enum LongKeys implements ContextService.ContextKey<Long> {
        ACCOUNT_ID
    }
}
