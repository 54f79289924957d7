package com.calnelor.ultraman.oqsengine.sdk.query.transformer;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;

/**
 * A step of the query-side pipeline. It may change the rel in place and return it, or return a
 * new one.
 */
public interface ExpTreeTransformer {

    /**
     * Use the returned rel, since a step may return a different instance than the one passed in.
     */
    ExpRel transform(ExpContext expContext, ExpRel expRel);

    /**
     * The name by which the pipeline can skip this step.
     */
    String name();

    /**
     * Steps run in ascending order.
     */
    int getOrder();
}
