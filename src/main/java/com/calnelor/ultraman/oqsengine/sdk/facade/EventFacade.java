package com.calnelor.ultraman.oqsengine.sdk.facade;

import java.util.Map;

/**
 * Keeps and delivers the entity events of a transaction.
 */
public interface EventFacade {

    /**
     * Keeps a post-commit event of the transaction until it is published or cleaned.
     */
    void cache(long transId, Object payload);

    /**
     * Fetches the events of the transaction from the engine and publishes them; never throws.
     */
    void deliver(long transId, Map<String, Object> context);

    /**
     * Publishes the events cached for the transaction.
     */
    void publishLocal(long transId);

    /**
     * Drops the events cached for the transaction.
     */
    void cleanLocal(long transId);
}
