package com.calnelor.ultraman.oqsengine.sdk.util.context;

import com.calnelor.tech.base.core.context.ContextService;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Carries the caller's context to the thread that runs a supplier.
 */
public class ContextDecorator {

    /**
     * Captures the current context now; every get() of the returned supplier runs the supplier
     * with that context installed, on whatever thread it is called, and restores the thread's
     * previous context afterwards.
     */
    public static <T> Supplier<T> decorateSupplier(ContextService contextService, Supplier<T> supplier) {
        // The context is captured when the supplier is decorated, not when get() runs, so it is
        // the one of the decorating thread.
        Map<String, Object> captured = contextService.getAll();
        return () -> {
            Map<String, Object> previous = contextService.getAll();
            contextService.fromMap(captured);
            try {
                return supplier.get();
            } finally {
                // Restoring in finally keeps a reused thread from carrying the captured context
                // into its next task, even when the supplier throws.
                contextService.fromMap(previous);
            }
        };
    }
}
