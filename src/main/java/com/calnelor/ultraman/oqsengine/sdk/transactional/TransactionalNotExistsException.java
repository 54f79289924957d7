package com.calnelor.ultraman.oqsengine.sdk.transactional;

/**
 * transaction not exist exception.
 */
public class TransactionalNotExistsException extends RuntimeException {
}
