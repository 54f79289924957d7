package com.calnelor.ultraman.oqsengine.sdk.metric;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method to run in its own tracing span; the value names the span, empty means the
 * method signature.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpanLog {
    /**
     * Kept at runtime so it can be read by reflection; an empty value falls back to the method
     * signature.
     */
    String value() default "";
}
