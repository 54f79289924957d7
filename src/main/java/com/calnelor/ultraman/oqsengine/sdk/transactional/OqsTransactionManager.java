/*
 * Contract for running a Callable inside a transaction, with a propagation rule, timeout, name and
 * exception classes that do or do not trigger rollback. It also exposes the current transaction
 * and registers callbacks to run afterwards.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.util.Stack;
import java.util.concurrent.Callable;

public interface OqsTransactionManager {
    OqsTransaction getCurrent();

    void doAfterTrans(TransactionCallback callback);

    /**
     * transaction base action.
     * begin/execution/commit/rollback/end
     *
     * @param <T> type
     * @return type.
     */
    <T> T transactionExecution(Propagation propagation, int timeOut, String transactionName, Class<? extends Throwable>[] rollbackFor, Class<? extends Throwable>[] noRollbackFor, Callable<T> call) throws Throwable;

    /**
     * Context key whose value is a stack of transactions.
     */
    enum TransactionKey implements ContextService.ContextKey<Stack<OqsTransaction>> {
        TRANSACTION_STACK
    }

    /**
     * Context key whose value is a sticky session string.
     */
    enum StickySession implements ContextService.ContextKey<String> {
        STICKY_SESSION
    }
}
