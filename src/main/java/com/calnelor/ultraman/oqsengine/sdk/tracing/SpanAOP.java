/*
 * Wraps SpanLog-annotated methods in a child tracing span, but only when a tracer bean exists and
 * a span is already active. The span is named by the annotation value, or by the short signature
 * when that value is empty. It logs each ParamLog-marked argument under that annotation's value
 * and stays active while the method runs. A thrown exception's message is logged on the span
 * before the exception is rethrown. Without a tracer or an active parent span, the method just
 * proceeds.
 */
package com.calnelor.ultraman.oqsengine.sdk.tracing;

import com.calnelor.ultraman.oqsengine.sdk.metric.ParamLog;
import com.calnelor.ultraman.oqsengine.sdk.metric.SpanLog;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

@Aspect
@Configuration
public class SpanAOP {

    /**
     * Not required, so tracer may be null and every use checks it first.
     */
    @Autowired(required = false)
    private Tracer tracer;

    private Logger logger = LoggerFactory.getLogger(SpanAOP.class);

    @Around("@annotation(spanLog)")
    public Object traceExecution(ProceedingJoinPoint pjp, SpanLog spanLog) throws Throwable {
        String operationName = spanLog.value();
        if (StringUtils.isEmpty(operationName)) {
            operationName = pjp.getSignature().toShortString();
        }

        Span preSpan = null;
        Span span = null;

        if (tracer != null) {

            //1.创建并获取本地span
            preSpan = tracer.activeSpan();
            if (preSpan != null) {
                span = tracer.buildSpan(operationName).asChildOf(preSpan).start();

                try {
                    Map<String, Object> logMap = new HashMap<>();
                    MethodSignature signature = (MethodSignature) pjp.getSignature();

                    Object[] args = pjp.getArgs();

                    Annotation[][] parameterAnnotations = signature.getMethod().getParameterAnnotations();
                    for (Annotation[] pa : parameterAnnotations) {
                        // The outer array's position of this inner array gives the parameter index
                        // used to read args.
                        int paramIndex = ArrayUtils.indexOf(parameterAnnotations, pa);
                        for (Annotation annotation : pa) {
                            if (annotation instanceof ParamLog) {

                                Object arg = args[paramIndex];

                                logMap.put(((ParamLog) annotation).value(), arg != null ? arg.toString() : null);
                            }
                        }
                    }

                    span.log(logMap);
                } catch (Exception ex) {
                    logger.error("{}", ex);
                }
            }
        }

        Scope scope = null;

        try {
            if (span != null) {
                //2.将当前span放入当前线程
                scope = tracer.activateSpan(span);
            }
            return pjp.proceed();
        } catch (Throwable ex) {
            if (span != null) {
                span.log(ex.getMessage());
            }
            throw ex;
        } finally {
            // The finally block runs on both success and failure, so a started span is always
            // finished.
            if (span != null) {
                //3.关闭并实际执行
                span.finish();
            }

            if (scope != null){
                scope.close();
            }
        }
    }

}
