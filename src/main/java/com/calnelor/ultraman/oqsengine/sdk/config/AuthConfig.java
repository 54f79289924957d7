/*
 * Mutable holder for the tenant and app id; the no-argument constructor leaves both null until the
 * setters run, and the other constructor sets both at once.
 */
package com.calnelor.ultraman.oqsengine.sdk.config;

/**
 * The tenant and app the library works for.
 */
public class AuthConfig {

    private String tenant;

    private String appId;

    public AuthConfig() {
    }

    public AuthConfig(String tenant, String appId) {
        this.tenant = tenant;
        this.appId = appId;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
