/*
 * Returns the tenant code as the profile string. The value held by the context service wins. The
 * passed map is read only when that value is null or empty, and the result is never null.
 */
package com.calnelor.ultraman.oqsengine.sdk.store.engine.impl;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class TenantContextProfile implements ProfileFetcher {

    private ContextService contextService;

    public TenantContextProfile(ContextService contextService) {
        this.contextService = contextService;
    }

    @Override
    public String getProfile(Map<String, Object> context) {
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        if (StringUtils.isEmpty(tenantCode)) {
            // The map is keyed by the enum constant's name, not by the key object the context
            // service uses.
            Object value = context.get(ContextKeys.StringKeys.TENANTCODE_KEY.name());
            // A missing or null entry gives an empty string; any other value is converted with
            // toString.
            tenantCode = Optional.ofNullable(value).map(x -> x.toString()).orElse("");
        }
        return tenantCode;
    }
}
