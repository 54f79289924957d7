package com.calnelor.ultraman.oqsengine.sdk.fetcher;

/**
 * Resolves a value for a rule path; callers check isSuitable before calling fetch.
 */
public interface DataFetcher {

    /**
     * path is for match please make a correct filter.
     * @param path the defined path is from the rule dsl.
     * @return is match.
     */
    boolean isSuitable(String path);

    /**
     * if is match the fetcher is match this is the suitable method to get value via the defined.
     * @param path define path.
     * @return return the matched data
     */
    Object fetch(String path);
}
