package com.calnelor.ultraman.oqsengine.sdk.service.core;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.ExpTreeTransformer;

/**
 * Gives a query without a range the first page: page 1 with the configured size (10 by default).
 * A query that has a range keeps it. An ExpQuery is changed in place.
 */
public class DefaultRangeTransformer implements ExpTreeTransformer {

    private static final int DEFAULT_PAGE_SIZE = 10;

    private final int pageSize;

    public DefaultRangeTransformer() {
        this(DEFAULT_PAGE_SIZE);
    }

    /**
     * The size is taken as given; the page number is always 1.
     */
    public DefaultRangeTransformer(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public ExpRel transform(ExpContext expContext, ExpRel expRel) {
        // A range already on the query is never replaced, even when its size differs from
        // pageSize.
        if (expRel.getRange() != null) {
            return expRel;
        }
        if (expRel instanceof ExpQuery) {
            return ((ExpQuery) expRel).range(1, pageSize);
        }
        // Relations other than ExpQuery are wrapped in a new ranged node instead of being changed.
        return ExpFactory.withRange(expRel, new ExpRange(1, pageSize));
    }

    @Override
    public String name() {
        return "range";
    }

    @Override
    public int getOrder() {
        // Transformers with a lower order see the query before it has a range.
        return 0;
    }
}
