package com.calnelor.ultraman.oqsengine.sdk.transactional.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the annotated method in an SDK transaction (see OqsTransactionalAOP); a throw rolls it back.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OqsTransactional {

    /**
     * The default joins a transaction already open on the thread, so nested annotated calls share
     * one commit.
     */
    Propagation propagation() default Propagation.REQUIRED;

    /**
     * Milliseconds; -1 = no timeout of its own.
     */
    int timeout() default -1;

    /**
     * A label of the transaction.
     */
    String name() default "";
}
