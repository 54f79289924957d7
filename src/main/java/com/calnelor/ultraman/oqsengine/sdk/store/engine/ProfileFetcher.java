package com.calnelor.ultraman.oqsengine.sdk.store.engine;

import java.util.Map;

/**
 * Implementations override getProfile; callers get an empty string, never null, when it is not
 * overridden.
 */
public interface ProfileFetcher {

    /**
     * fetch profile from something store.
     *
     * @param mapping source values to derive the profile from
     *
     * @return the profile, empty by default
     */
    default public String getProfile(Map<String, Object> mapping) {
        return "";
    }

}
