/*
 * Unchecked exception carrying a message for a failure to create a transaction.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

/**
 * transaction create error exception.
 */
public class TransactionCreateErrorException extends RuntimeException {
    public TransactionCreateErrorException(String message) {
        super(message);
    }
}
