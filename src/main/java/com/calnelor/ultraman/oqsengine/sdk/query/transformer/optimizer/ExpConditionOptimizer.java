package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import com.calnelor.ultraman.oqsengine.sdk.query.transformer.ExpTreeTransformer;

/**
 * A transformer that rewrites the filter conditions into an equivalent, simpler form.
 */
public interface ExpConditionOptimizer extends ExpTreeTransformer {
}
