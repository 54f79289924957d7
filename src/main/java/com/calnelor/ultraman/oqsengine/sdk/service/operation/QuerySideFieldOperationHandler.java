package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

/**
 * A field handler that also rewrites the values of query conditions (phase QUERY). onQuery may
 * return a collection, which the query side expands into several values.
 */
public interface QuerySideFieldOperationHandler extends FieldOperationHandler {

    Object onQuery(IEntityField field, Object o);

    /**
     * QUERY goes to onQuery once {@link #require} accepted the value; the other phases as in
     * {@link FieldOperationHandler#apply}.
     */
    @Override
    default Object apply(IEntityField field, Object value, OperationType phase) {
        if (phase == OperationType.QUERY) {
            // require sees the raw condition value, before onQuery might expand it into a
            // collection.
            return require(field, value) ? onQuery(field, value) : value;
        }
        return FieldOperationHandler.super.apply(field, value, phase);
    }

    @Override
    default QuerySideFieldOperationHandler compose(TriFunction<IEntityField, Object, OperationType, Object> before) {
        // The result is a QueryChain only when this, the last handler folded in, is query-side;
        // otherwise the fold gives a plain Chain.
        return new QueryChain(before, this);
    }

    /**
     * {@code before} followed by {@code after}, for every phase including QUERY.
     */
    class QueryChain extends FieldOperationHandler.Chain implements QuerySideFieldOperationHandler {

        public QueryChain(TriFunction<IEntityField, Object, OperationType, Object> before, QuerySideFieldOperationHandler after) {
            super(before, after);
        }

        @Override
        public Object onQuery(IEntityField field, Object o) {
            return apply(field, o, OperationType.QUERY);
        }

        @Override
        public Object apply(IEntityField field, Object value, OperationType phase) {
            // Uses the apply of Chain rather than the interface default, so QUERY reaches both
            // parts and each part checks its own require.
            return super.apply(field, value, phase);
        }

        @Override
        public QuerySideFieldOperationHandler compose(TriFunction<IEntityField, Object, OperationType, Object> before) {
            // Composing a QueryChain again keeps a QueryChain, so longer folds stay query-side.
            return new QueryChain(before, this);
        }
    }
}
