package com.calnelor.ultraman.oqsengine.sdk.transactional;

/**
 * transaction execist exception.
 */
public class TransactionalExistsException extends RuntimeException {
}
