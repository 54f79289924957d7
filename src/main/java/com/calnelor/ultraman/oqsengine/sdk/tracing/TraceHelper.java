/*
 * Helpers for the active span. logTime runs a supplier and, when a tracer with an active span
 * exists, logs "Start:" and "End:" plus the event name around it. The end mark is skipped if the
 * supplier throws. currentSpan is empty when the tracer or active span is null.
 */
package com.calnelor.ultraman.oqsengine.sdk.tracing;

import io.opentracing.Span;
import io.opentracing.Tracer;

import java.util.Optional;
import java.util.function.Supplier;

public class TraceHelper {
    public static <T> T logTime(Tracer tracer, String eventName, Supplier<T> supplier) {
        Span span = null;
        if (tracer != null) {
            span = tracer.activeSpan();
            if (span != null) {
                span.log("Start:".concat(eventName));
            }
        }

        T result = supplier.get();

        if (span != null) {
            span.log("End:".concat(eventName));
        }

        return result;
    }

    public static Optional<Span> currentSpan(Tracer tracer) {
        if (tracer != null) {
            return Optional.ofNullable(tracer.activeSpan());
        }
        return Optional.empty();
    }
}
