/*
 * Checks the tracing aspect around EntityServiceExecutor, using a MockTracer that an extra Spring
 * configuration puts into the context. A selectOne with no active span must finish no spans at
 * all. The same call under an active parent span must produce a child span whose operation name
 * contains selectOne and whose first log entry carries the profile and a transId.
 * TraceHelper.logTime must return the supplier's value while logging Start and End events on that
 * parent.
 */
package com.calnelor.ultraman.oqsengine.sdk.infra;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.engine;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceExecutor;
import com.calnelor.ultraman.oqsengine.sdk.tracing.TraceHelper;

import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class SpanAOPTest {

    /**
     * Passed to newContext as an extra configuration, so the context's tracer is a MockTracer
     * whose finished spans and log entries the test can read.
     */
    @Configuration
    public static class TracerConfig {
        @Bean
        public MockTracer tracer() {
            return new MockTracer();
        }
    }

    /** Breaks when a @SpanLog call under an active span gets no child span carrying its @ParamLog values, a call without one is traced, or TraceHelper.logTime stops marking the active span. */
    @Test
    void markedCallsGetChildSpansWithParamLogs() {
        AnnotationConfigApplicationContext ctx = SdkTestSupport.newContext(engine().port(), Collections.<String, Object>emptyMap(), TracerConfig.class);
        try {
            MockTracer tracer = ctx.getBean(MockTracer.class);
            EntityServiceExecutor executor = ctx.getBean(EntityServiceExecutor.class);
            EntityUp row = EntityUp.newBuilder().setId(CUSTOMER.id()).setObjId(1).build();
            // The trailing "p1" is the value later expected under the "profile" key in the child
            // span's log.
            join(executor.selectOne(row, null, null, "p1"));
            // With no active span the marked call must not start a span of its own.
            assertTrue(tracer.finishedSpans().isEmpty());

            MockSpan parent = tracer.buildSpan("parent").start();
            try (Scope scope = tracer.activateSpan(parent)) {
                join(executor.selectOne(row, null, null, "p1"));
                assertEquals("v", TraceHelper.logTime(tracer, "step", () -> "v"));
            }
            // The child finished inside the scope, before the parent, so it is first in
            // finishedSpans.
            parent.finish();
            MockSpan child = tracer.finishedSpans().get(0);
            assertEquals(parent.context().spanId(), child.parentId());
            assertTrue(child.operationName().contains("selectOne"), child.operationName());
            // Only the child's first log entry is checked; it must hold the @ParamLog values of
            // the call.
            Map<String, ?> logged = child.logEntries().get(0).fields();
            assertEquals("p1", logged.get("profile"));
            assertTrue(logged.containsKey("transId"));
            // logTime wraps the supplier with two events on the active span, Start before End,
            // each suffixed with the step name.
            assertEquals(Arrays.asList("Start:step", "End:step"),
                parent.logEntries().stream().map(e -> e.fields().get("event")).collect(Collectors.toList()));
        } finally {
            ctx.close();
        }
    }
}
