/*
 * Detects whether a filter tree contains any OR condition. The answer accumulates in hasOr and is
 * read through isHasOr after accept, so each instance serves a single check.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;

import java.util.stream.Collectors;

public class OrCheckVisitor implements ExpVisitor {

    private boolean hasOr = false;

    @Override
    public Object visit(ExpField field) {
        return null;
    }

    @Override
    public Object visit(ExpCondition rel) {
        // Once an OR is found its children are not visited, since the answer cannot change; any
        // other condition is searched through all of its children.
        if (rel.getOperator() == ExpOperator.OR) {
            hasOr = true;
        } else {
            rel.getExpNodes().stream()
                .map(x -> x.accept(this))
                .collect(Collectors.toList());
        }

        return null;
    }

    @Override
    public Object visit(ExpValue value) {
        return null;
    }

    @Override
    public Object visit(ExpBi bi) {
        return null;
    }

    @Override
    public Object visit(ExpSort expSort) {
        return null;
    }

    @Override
    public Object visit(ExpRange range) {
        return null;
    }

    public boolean isHasOr() {
        return hasOr;
    }
}
