/*
 * Supplies the default DataFetcher: each call wraps the given body and context maps in a new
 * PropertyFetcher, which looks paths up in them.
 */
package com.calnelor.ultraman.oqsengine.sdk.fetcher.impl;

import com.calnelor.ultraman.oqsengine.sdk.fetcher.DataFetcher;
import com.calnelor.ultraman.oqsengine.sdk.fetcher.DataFetcherFactory;

import java.util.Map;

public class DefaultDataFetcherFactory implements DataFetcherFactory {

    @Override
    public DataFetcher getDataFetcher(Map<String, Object> body, Map<String, Object> context) {
        return new PropertyFetcher(body, context);
    }
}
