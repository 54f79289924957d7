/*
 * Defines an unchecked exception that always carries the fixed message "Optimize Conflicted".
 */
package com.calnelor.ultraman.oqsengine.sdk.exception;

public class OptimizeConflictException extends RuntimeException {
    public OptimizeConflictException() {
        super("Optimize Conflicted");
    }
}
