/*
 * Runs transaction event work on a supplied executor. It can deliver a transaction's events with a
 * context, publish locally held events, or invoke an after-transaction callback. Each of these is
 * submitted as its own task, so the caller returns without waiting. cleanLocal is the one
 * operation run directly on the caller's thread. Delivery and callback tasks catch and log
 * exceptions. The publish task has no catch, and the futures from submit are discarded.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

import com.calnelor.ultraman.oqsengine.sdk.facade.EventFacade;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionalEventPool {
    private Logger logger = LoggerFactory.getLogger(TransactionalEventPool.class);

    private ExecutorService service;
    private EventFacade eventFacade;

    public TransactionalEventPool(ExecutorService service, EventFacade eventFacade) {
        this.service = service;
        this.eventFacade = eventFacade;
    }

    /**
     * The task calls the facade's deliver with this key and context.
     */
    public void queryWholeTransEvent(Long transactionKey, Map<String, Object> context) {
        service.submit(new QueryTransaction(transactionKey, context));
    }

    public void publishLocal(Long transactionKey) {
        service.submit(new PublishTransaction(transactionKey));
    }

    public void cleanLocal(Long transactionKey) {
        eventFacade.cleanLocal(transactionKey);
    }

    /**
     * Order between this task and others submitted here depends on the executor.
     */
    public void doCallback(TransactionCallback callback, Map<String, Object> context) {
        service.submit(new CallbackTask(callback, context));
    }


    class CallbackTask implements Runnable {
        private TransactionCallback callback;
        private Map<String, Object> context;

        public CallbackTask(TransactionCallback callback, Map<String, Object> context) {
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                callback.doAfterTransaction(context);
            } catch (Exception ex) {
                // Logging here keeps one failing callback from ending its task with an exception.
                logger.error("callback error {}", ex);
            }
        }
    }

    class PublishTransaction implements Runnable {

        private Long transactionKey;

        public PublishTransaction(Long transactionKey) {
            this.transactionKey = transactionKey;
        }

        @Override
        public void run() {
            // No catch here, unlike the other tasks.
            eventFacade.publishLocal(transactionKey);
        }
    }


    class QueryTransaction implements Runnable {

        private Long transactionKey;
        private Map<String, Object> context;

        public QueryTransaction(Long transactionKey, Map<String, Object> context) {
            this.transactionKey = transactionKey;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                eventFacade.deliver(transactionKey, context);
            } catch (Exception ex) {
                logger.error("event Query error {}", ex);
            }
        }
    }
}
