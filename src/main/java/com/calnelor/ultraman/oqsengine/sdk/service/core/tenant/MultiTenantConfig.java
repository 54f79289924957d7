package com.calnelor.ultraman.oqsengine.sdk.service.core.tenant;

/**
 * Settings of the multi-tenant executor. In strict mode a profile without its own executor is an
 * error instead of falling back to the default one.
 */
public class MultiTenantConfig {

    /**
     * Off by default, so a profile without its own executor falls back to the default one.
     */
    private boolean strict = false;

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
