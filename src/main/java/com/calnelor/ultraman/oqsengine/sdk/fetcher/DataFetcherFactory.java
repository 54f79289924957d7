package com.calnelor.ultraman.oqsengine.sdk.fetcher;

import java.util.Map;

/**
 * Builds one fetcher per filter invocation from that filter's body and context maps.
 */
public interface DataFetcherFactory {

    /**
     * every filter have the body and context,for update the context is the additional values by parameter and
     * example the metadata.
     *
     * @param body    body in the filter.
     * @param context context in the filter.
     * @return data fetcher to callback function.
     */
    DataFetcher getDataFetcher(Map<String, Object> body, Map<String, Object> context);
}
