package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;

/**
 * Rewrites a field value in one phase. A handler only acts when {@link #require} accepts the
 * field and value; otherwise the value passes unchanged. Handlers are ordered by
 * {@link #getOrder()}, ascending.
 */
public interface FieldOperationHandler extends Comparable<FieldOperationHandler>,
    TriFunction<IEntityField, Object, OperationType, Object> {

    /**
     * Used in chain names, where the names of the parts are joined with commas.
     */
    String name();

    boolean require(IEntityField field, Object obj);

    Object onCreate(IEntityField field, Object o);

    /**
     * Used for both UPDATE and REPLACE.
     */
    Object onUpdate(IEntityField field, Object o);

    /**
     * The value read back from the engine; unchanged by default.
     */
    default Object onResult(IEntityField field, Object o) {
        return o;
    }

    default int getOrder() {
        return 0;
    }

    @Override
    default int compareTo(FieldOperationHandler o) {
        // Only orders are compared. Handlers with the same order compare as equal, and a stable
        // sort keeps them in their given order.
        return Integer.compare(getOrder(), o.getOrder());
    }

    /**
     * Dispatches by phase once {@link #require} accepted the value: CREATE to onCreate, UPDATE and
     * REPLACE to onUpdate, RESULT to onResult. Any other phase returns the value unchanged.
     */
    @Override
    default Object apply(IEntityField field, Object value, OperationType phase) {
        if (!require(field, value)) {
            return value;
        }
        switch (phase) {
            case CREATE:
                return onCreate(field, value);
            case UPDATE:
            case REPLACE:
                return onUpdate(field, value);
            case RESULT:
                return onResult(field, value);
            // QUERY ends up here for plain handlers; only QuerySideFieldOperationHandler rewrites
            // query values.
            default:
                return value;
        }
    }

    @Override
    default FieldOperationHandler compose(TriFunction<IEntityField, Object, OperationType, Object> before) {
        // Overridden so that folding handlers with andThen yields a handler rather than a bare
        // TriFunction.
        return new Chain(before, this);
    }

    /**
     * {@code before} followed by {@code after}, itself a handler. It accepts every value; each
     * part checks its own require.
     */
    class Chain implements FieldOperationHandler {

        private final TriFunction<IEntityField, Object, OperationType, Object> before;
        private final FieldOperationHandler after;

        public Chain(TriFunction<IEntityField, Object, OperationType, Object> before, FieldOperationHandler after) {
            this.before = before;
            this.after = after;
        }

        @Override
        public String name() {
            return nameOf(before) + "," + after.name();
        }

        @Override
        public boolean require(IEntityField field, Object obj) {
            // The chain accepts every value because each part applies its own require inside its
            // apply.
            return true;
        }

        @Override
        public Object onCreate(IEntityField field, Object o) {
            return apply(field, o, OperationType.CREATE);
        }

        @Override
        public Object onUpdate(IEntityField field, Object o) {
            // Only direct calls reach this method, and they send UPDATE; apply passes REPLACE
            // through as REPLACE.
            return apply(field, o, OperationType.UPDATE);
        }

        @Override
        public Object onResult(IEntityField field, Object o) {
            return apply(field, o, OperationType.RESULT);
        }

        @Override
        public int getOrder() {
            // A chain sorts like its last handler. For example, handlers of order 0 and then 5
            // give a chain of order 5.
            return after.getOrder();
        }

        @Override
        public Object apply(IEntityField field, Object value, OperationType phase) {
            // Both parts get the same field and phase, and the output of before is the input of
            // after.
            return after.apply(field, before.apply(field, value, phase), phase);
        }

        static String nameOf(TriFunction<?, ?, ?, ?> function) {
            // Plain lambdas carry no name, so they appear in the chain name as "function".
            return function instanceof FieldOperationHandler ? ((FieldOperationHandler) function).name() : "function";
        }
    }
}
