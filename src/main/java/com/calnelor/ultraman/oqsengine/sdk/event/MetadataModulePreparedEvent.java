package com.calnelor.ultraman.oqsengine.sdk.event;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;

/**
 * Every entity class of a metadata module was accepted by the engine, for the tenant and app.
 */
public class MetadataModulePreparedEvent {

    private final ModuleUpResult result;

    private final String tenant;

    private final String appId;

    /**
     * Tenant and appId are those the module was prepared for; all three values are kept as passed.
     */
    public MetadataModulePreparedEvent(ModuleUpResult result, String tenant, String appId) {
        this.result = result;
        this.tenant = tenant;
        this.appId = appId;
    }

    public ModuleUpResult getResult() {
        return result;
    }

    public String getTenant() {
        return tenant;
    }

    public String getAppId() {
        return appId;
    }
}
