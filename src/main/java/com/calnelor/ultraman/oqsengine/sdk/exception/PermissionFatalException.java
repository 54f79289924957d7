/*
 * Defines an unchecked exception with no message or fields of its own.
 */
package com.calnelor.ultraman.oqsengine.sdk.exception;

public class PermissionFatalException extends RuntimeException {}
