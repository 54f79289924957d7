package com.calnelor.ultraman.oqsengine.sdk.metric;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs the parameter on the span of a SpanLog method under the given name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamLog {
    /**
     * The tag name on the span. RUNTIME retention lets it be read by reflection.
     */
    String value();
}
