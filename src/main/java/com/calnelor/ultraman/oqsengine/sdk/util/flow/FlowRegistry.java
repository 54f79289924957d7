package com.calnelor.ultraman.oqsengine.sdk.util.flow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named flows; a flow is created on its first use and shared by every later call with its
 * name.
 */
public class FlowRegistry {

    private final Map<String, QueueFlow<?>> flows = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <X> QueueFlow<X> flow(String name) {
        // computeIfAbsent builds at most one QueueFlow per name, so only one worker thread is
        // started per flow.
        return (QueueFlow<X>) flows.computeIfAbsent(name, QueueFlow::new);
    }
}
