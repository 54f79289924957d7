/*
 * Callback given a context map, run after a transaction.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

import java.util.Map;

@FunctionalInterface
public interface TransactionCallback {
    /**
     * do after transaction.
     *
     * @param context
     */
    public void doAfterTransaction(Map<String, Object> context);
}
