/*
 * Resolves a path as a plain key lookup, first in the filter body and then in the context, and
 * accepts every path.
 */
package com.calnelor.ultraman.oqsengine.sdk.fetcher.impl;

import com.calnelor.ultraman.oqsengine.sdk.fetcher.DataFetcher;

import java.util.Map;

public class PropertyFetcher implements DataFetcher {

    private Map<String, Object> currentBody;

    private Map<String, Object> currentContext;

    public PropertyFetcher(Map<String, Object> currentBody, Map<String, Object> context) {
        this.currentBody = currentBody;
        this.currentContext = context;
    }

    @Override
    public boolean isSuitable(String path) {
        return true;
    }

    @Override
    public Object fetch(String path) {
        Object value = currentBody.get(path);
        // A body key whose value is null also falls through to the context; if both miss, null is
        // returned.
        if (value == null) {
            value = currentContext.get(path);
        }

        return value;
    }
}
