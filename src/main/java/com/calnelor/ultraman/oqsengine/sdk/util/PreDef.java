/*
 * Shorthand factory that builds a vavr pair from two values.
 */
package com.calnelor.ultraman.oqsengine.sdk.util;

import io.vavr.Tuple;
import io.vavr.Tuple2;

public class PreDef {

    public static <A1, A2> Tuple2<A1, A2> t(A1 a, A2 b) {
        return Tuple.of(a, b);
    }
}
