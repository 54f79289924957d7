/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

/**
 * transaction throw error exception.
 */
public class TransactionWrapperException extends RuntimeException {
    public TransactionWrapperException(Throwable cause) {
        super(cause);
    }
}
