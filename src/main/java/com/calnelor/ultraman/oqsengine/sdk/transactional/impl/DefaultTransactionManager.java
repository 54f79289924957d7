/*
 * Picks, by propagation, whether a callable runs with no transaction, joins the top frame or
 * begins a transaction of its own, and wraps every transactional run in a push and a pop of a
 * frame on the context stack. An owner frame ends with a commit or a rollback, chosen from the
 * rollbackFor and noRollbackFor lists. After a commit the event pool publishes the events cached
 * under the id and runs the callbacks; after a rollback or a failed commit it drops the events.
 * Push and pop work on a copy of the stack and write it back with the derived keys, so each push
 * is paired with a pop in a finally.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional.impl;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.TransRequest;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityGrpcExecutor;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransaction;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionCallback;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionCreateErrorException;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionalEventPool;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionalExistsException;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionalNotExistsException;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs callables in engine transactions (begin / commit / rollBack over gRPC) on the caller's
 * thread, each on the engine of the profile current when it begins. The open transactions are a
 * stack in the thread's context under TRANSACTION_STACK; the top one is also published as
 * TRANSACTION_KEY (decimal id) and STICKY_SESSION, which the facade sends with every data call. The timeout argument is not enforced.
 */
public class DefaultTransactionManager implements OqsTransactionManager {

    private Logger logger = LoggerFactory.getLogger(DefaultTransactionManager.class);

    private final EntityGrpcExecutor executor;

    private final ContextService contextService;

    private final ProfileFetcher fetcher;

    private final TransactionalEventPool pool;

    public DefaultTransactionManager(EntityGrpcExecutor executor, ContextService contextService, ProfileFetcher fetcher,
                                     TransactionalEventPool pool) {
        this.executor = executor;
        this.contextService = contextService;
        this.fetcher = fetcher;
        this.pool = pool;
    }

    @Override
    public OqsTransaction getCurrent() {
        Stack<OqsTransaction> stack = contextService.get(TransactionKey.TRANSACTION_STACK);
        // A missing or empty stack both mean no transaction is open.
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    /**
     * Registers the callback to run after the current transaction commits; with no transaction it
     * runs at once.
     */
    @Override
    public void doAfterTrans(TransactionCallback callback) {
        OqsTransaction current = getCurrent();
        if (current == null) {
            // With no transaction the callback runs on this thread with the whole context map, not
            // through the pool.
            callback.doAfterTransaction(contextService.getAll());
        } else {
            // A joined frame shares the owner's callback list, so the callback runs only when the
            // owner frame commits.
            current.addCallback(callback);
        }
    }

    /**
     * Only the frame that began a transaction commits or rolls it back; a joining frame lets the
     * throwable reach the owner. The callable's throwable is rethrown as it is.
     */
    @Override
    public <T> T transactionExecution(Propagation propagation, int timeOut, String transactionName,
                                      Class<? extends Throwable>[] rollbackFor,
                                      Class<? extends Throwable>[] noRollbackFor,
                                      Callable<T> call) throws Throwable {
        OqsTransaction current = getCurrent();
        switch (propagation) {
            // Nothing is pushed here, so the context keys stay as they are during the call.
            case NEVER:
                if (current != null) {
                    throw new TransactionalExistsException();
                }
                return call.call();
            case MANDATORY:
                if (current == null) {
                    throw new TransactionalNotExistsException();
                }
                // The joined frame keeps the owner's id, sticky session and client but has owner
                // false, so it never commits or rolls back.
                return joined(current.join(transactionName, propagation), call);
            case REQUIRED:
                if (current != null) {
                    return joined(current.join(transactionName, propagation), call);
                }
                return owned(begin(transactionName, propagation), rollbackFor, noRollbackFor, call);
            case REQUIRES_NEW:
            default:
                // REQUIRES_NEW begins a new transaction even when one is open; its frame sits on
                // top until pop puts the outer frame's keys back.
                return owned(begin(transactionName, propagation), rollbackFor, noRollbackFor, call);
        }
    }

    private <T> T joined(OqsTransaction frame, Callable<T> call) throws Exception {
        push(frame);
        try {
            return call.call();
        } finally {
            // The pop runs even when the call throws, so the keys of the outer frame come back in
            // every case.
            pop();
        }
    }

    private <T> T owned(OqsTransaction transaction, Class<? extends Throwable>[] rollbackFor,
                        Class<? extends Throwable>[] noRollbackFor, Callable<T> call) throws Throwable {
        push(transaction);
        try {
            T result;
            try {
                result = call.call();
            } catch (Throwable t) {
                // A throwable that isRollbackOn rejects still ends in a commit, and a commit
                // failure is attached as suppressed so that the call's own throwable is the one
                // thrown.
                if (isRollbackOn(t, rollbackFor, noRollbackFor)) {
                    rollback(transaction);
                } else {
                    try {
                        commit(transaction);
                    } catch (RuntimeException commitError) {
                        t.addSuppressed(commitError);
                    }
                }
                throw t;
            }
            // On the success path a failed commit throws out of here; the finally still pops the
            // frame.
            commit(transaction);
            return result;
        } finally {
            pop();
        }
    }

    private OqsTransaction begin(String name, Propagation propagation) {
        // The profile is read when the transaction begins, so the engine is fixed then; commit and
        // rollback reuse the stored client even if the profile changes later.
        EntityServiceClient client = executor.getClient(fetcher.getProfile(contextService.getAll()));
        OperationResult result;
        try {
            // join blocks until the engine answers and wraps failures in CompletionException,
            // which unwrap strips so the message is the cause's.
            result = client.begin(TransRequest.newBuilder().build()).toCompletableFuture().join();
        } catch (RuntimeException ex) {
            throw new TransactionCreateErrorException(unwrap(ex).getMessage());
        }
        // An OK answer with no id is treated like a failed one.
        if (result.getCode() != OperationResult.Code.OK || result.getIdsCount() == 0) {
            throw new TransactionCreateErrorException(result.getMessage());
        }
        // The first id is the transaction id, and the begin result's message is kept as the sticky
        // session.
        OqsTransaction transaction = new OqsTransaction(result.getIds(0), result.getMessage(), name, propagation, client);
        logger.debug("Transaction {} began", transaction);
        return transaction;
    }

    /**
     * After the engine commits: the events cached in the transaction are published and the
     * callbacks are run, both off this thread. A failed commit throws.
     */
    private void commit(OqsTransaction transaction) {
        long txId = transaction.getId();
        OperationResult result;
        try {
            result = transaction.getClient().commit(TransRequest.newBuilder().setTxId(txId).build()).toCompletableFuture().join();
        } catch (RuntimeException ex) {
            // The cached events are dropped before the throw, so they are never published for this
            // id.
            pool.cleanLocal(txId);
            throw new RuntimeException("Transaction " + txId + " commit failed: " + unwrap(ex).getMessage(), unwrap(ex));
        }
        if (result.getCode() != OperationResult.Code.OK) {
            pool.cleanLocal(txId);
            throw new RuntimeException("Transaction " + txId + " commit failed: " + result.getMessage());
        }

        // Events are published only after the engine answers OK.
        pool.publishLocal(txId);
        // The context is read before the finally in owned pops the frame, so callbacks still see
        // this transaction's TRANSACTION_KEY and sticky session.
        Map<String, Object> context = contextService.getAll();
        transaction.getCallbacks().forEach(callback -> pool.doCallback(callback, context));
    }

    /**
     * A failed rollback is only logged; the events cached in the transaction are dropped.
     */
    private void rollback(OqsTransaction transaction) {
        long txId = transaction.getId();
        try {
            OperationResult result = transaction.getClient().rollBack(TransRequest.newBuilder().setTxId(txId).build())
                    .toCompletableFuture().join();
            if (result.getCode() != OperationResult.Code.OK) {
                logger.error("Transaction {} rollback failed: {}", txId, result.getMessage());
            }
        } catch (RuntimeException ex) {
            logger.error("Transaction {} rollback failed: {}", txId, unwrap(ex).getMessage());
        }
        // The cached events are dropped whether the rollback succeeded or not.
        pool.cleanLocal(txId);
    }

    /**
     * noRollbackFor wins; a null rollbackFor means any throwable.
     */
    private boolean isRollbackOn(Throwable t, Class<? extends Throwable>[] rollbackFor,
                                 Class<? extends Throwable>[] noRollbackFor) {
        // For example, with rollbackFor {RuntimeException} and noRollbackFor
        // {IllegalArgumentException}, an IllegalArgumentException gives false and is committed,
        // while a NullPointerException gives true and rolls back.
        if (noRollbackFor != null && isAnyOf(t, noRollbackFor)) {
            return false;
        }
        return rollbackFor == null || isAnyOf(t, rollbackFor);
    }

    private boolean isAnyOf(Throwable t, Class<? extends Throwable>[] types) {
        for (Class<? extends Throwable> type : types) {
            // isInstance makes subclasses of a listed type match as well.
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }

    private void push(OqsTransaction frame) {
        Map<String, Object> context = contextService.getAll();
        // Changing a copy leaves any Stack instance published earlier with its old content.
        Stack<OqsTransaction> stack = copyStack();
        stack.push(frame);
        publish(context, stack);
    }

    /**
     * Removes the top frame and puts the keys of the one below back, or removes them.
     */
    private void pop() {
        Map<String, Object> context = contextService.getAll();
        Stack<OqsTransaction> stack = copyStack();
        // Popping with nothing pushed leaves the stack empty, which clears all three keys.
        if (!stack.isEmpty()) {
            stack.pop();
        }
        publish(context, stack);
    }

    private Stack<OqsTransaction> copyStack() {
        Stack<OqsTransaction> stack = new Stack<>();
        Stack<OqsTransaction> current = contextService.get(TransactionKey.TRANSACTION_STACK);
        if (current != null) {
            stack.addAll(current);
        }
        return stack;
    }

    private void publish(Map<String, Object> context, Stack<OqsTransaction> stack) {
        String stackKey = TransactionKey.TRANSACTION_STACK.name();
        String txKey = ContextKeys.StringKeys.TRANSACTION_KEY.name();
        String stickyKey = StickySession.STICKY_SESSION.name();
        if (stack.isEmpty()) {
            // With no frame left, the stack, transaction and sticky keys are all removed, so later
            // data calls carry no transaction.
            context.remove(stackKey);
            context.remove(txKey);
            context.remove(stickyKey);
        } else {
            OqsTransaction top = stack.peek();
            context.put(stackKey, stack);
            // The id goes in as a decimal string, for example 42 becomes "42".
            context.put(txKey, Long.toString(top.getId()));
            if (StringUtils.isEmpty(top.getStickySession())) {
                // An empty sticky session removes the key, so an outer frame's value does not stay
                // in place.
                context.remove(stickyKey);
            } else {
                context.put(stickyKey, top.getStickySession());
            }
        }
        // The whole changed map is written back in one call, stack and both derived keys together.
        contextService.fromMap(context);
    }

    private static Throwable unwrap(Throwable t) {
        // Only one level is stripped, and only from a CompletionException that has a cause;
        // anything else is returned as it is.
        return t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
    }
}
