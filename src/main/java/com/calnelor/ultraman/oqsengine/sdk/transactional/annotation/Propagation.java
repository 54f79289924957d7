package com.calnelor.ultraman.oqsengine.sdk.transactional.annotation;

/**
 * How a transactional call relates to the transaction already open on the thread.
 */
public enum Propagation {
    /**
     * Join the open transaction, or begin one when there is none.
     */
    REQUIRED,
    /**
     * Always begin a transaction of its own; the open one resumes afterwards.
     */
    REQUIRES_NEW,
    /**
     * Join the open transaction; fails with TransactionalNotExistsException when there is none.
     */
    MANDATORY,
    /**
     * Run without a transaction; fails with TransactionalExistsException when one is open.
     */
    NEVER
}
