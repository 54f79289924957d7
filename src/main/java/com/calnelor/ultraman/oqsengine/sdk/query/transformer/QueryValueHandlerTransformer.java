/*
 * Rewrites query filter values through the configured field operation handlers before the query
 * runs. transform walks every top-level filter with a ContextAwareVisitor that recurses through
 * AND and OR conditions. At each other condition it looks up the first field in the context schema
 * and passes each value, as a string, through pipeline with the QUERY phase. pipeline composes the
 * handlers into one function in sorted order. The visitor swaps the condition's values for the
 * results in place, so the returned ExpRel is the same instance it was given.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.QuerySideFieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.TriFunction;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryValueHandlerTransformer implements ExpTreeTransformer {

    private Logger logger = LoggerFactory.getLogger(QueryValueHandlerTransformer.class);

    /**
     * Handlers that pipeline composes; with an empty list every value passes through unchanged.
     */
    final List<QuerySideFieldOperationHandler> querySideFieldOperationHandler;

    public QueryValueHandlerTransformer(
        List<QuerySideFieldOperationHandler> querySideFieldOperationHandler
    ) {
        this.querySideFieldOperationHandler = querySideFieldOperationHandler;
    }

    @Override
    public ExpRel transform(ExpContext expContext, ExpRel expRel) {

        long transformStart = System.currentTimeMillis();

        // Each filter root gets its own visitor, and all of them share the one context; the tree
        // is changed in place rather than rebuilt.
        expRel.getFilters().forEach(expNode -> {
            expNode.accept(new ContextAwareVisitor(expContext));
        });
        logger.info("Query Transform consume {}ms", System.currentTimeMillis() - transformStart);

        return expRel;
    }

    public int getOrder() {
        return 2147473647;
    }

    @Override
    public String name() {
        return "pipeline";
    }

    /**
     * Sorts the handlers by their natural ordering, folds them with andThen into a single
     * TriFunction and applies it to (field, value, phase). With handlers A then B, the value goes
     * through A first and B gets A's output. With no handlers the reduce is empty and the value
     * comes back unchanged.
     */
    private Object pipeline(Object value, IEntityField field, OperationType phase) {
        try {
            return querySideFieldOperationHandler.stream()
                .sorted()
                .map(x -> x)
                .reduce(TriFunction::andThen)
                .map(x -> x.apply(field, value, phase))
                .orElse(value);
        } catch (Exception ex) {
            // A failure in any handler is logged and yields null, which the visitor reads as
            // keeping the original value.
            logger.error("{}", ex);
            return null;
        }
    }

    class ContextAwareVisitor implements ExpVisitor<Void> {

        private ExpContext context;

        public ContextAwareVisitor(ExpContext context) {
            this.context = context;
        }

        /**
         * The other node kinds are left alone; values are rewritten only through their enclosing
         * condition.
         */
        @Override
        public Void visit(ExpField field) {
            return null;
        }

        @Override
        public Void visit(ExpCondition rel) {
            IEntityClassGroup schema = context.getSchema();

            // Logical nodes hold no values of their own, so only their children are visited, and
            // nested AND/OR trees are walked to any depth.
            if (rel.getOperator() == ExpOperator.AND || rel.getOperator() == ExpOperator.OR) {
                rel.getExpNodes().forEach(x -> {
                    x.accept(this);
                });
            } else {
                //这里做唯一的条件判定，判断当前的条件子树是否是用于查询某个字段的单一条件。
                //提取其对应的schema定义

                Optional<ExpNode> firstField = rel.getExpNodes().stream()
                    .filter(x -> x instanceof ExpField)
                    .findFirst();

                // A condition with no field, or whose field name is not a column of the schema, is
                // left untouched.
                if (firstField.isPresent()) {
                    ExpField field = (ExpField) firstField.get();

                    Optional<? extends IEntityField> schemaField = schema.column(field.getName());

                    if (schemaField.isPresent()) {

                        List<ExpValue> newValues = rel.getExpNodes().stream()
                            .filter(x -> x instanceof ExpValue)
                            .flatMap(x -> {
                                // The value is handed over in string form whatever its original
                                // type.
                                Object handled = pipeline(((ExpValue) x).getStrValue(), schemaField.get(), OperationType.QUERY);
                                if (handled != null) {
                                    // ExpValue.from may expand one handled result into several
                                    // values, so one input value can become many; a null list from
                                    // it yields no values and drops the original.
                                    return Optional.ofNullable(ExpValue.from(handled)).orElseGet(Collections::emptyList).stream()
                                        .filter(Objects::nonNull)
                                        .map(v -> (ExpValue) v);
                                }
                                // A null from pipeline, including one caused by a handler failure,
                                // keeps the original value node.
                                return Stream.of(((ExpValue) x));
                            })
                            .collect(Collectors.toList());

                        // Old values are removed only after the new list is built, and the new
                        // ones are appended at the end, so value nodes then follow any non-value
                        // nodes. Example: [field, v1, v2] with v1 mapped to [a, b] becomes [field,
                        // a, b, v2].
                        rel.getExpNodes().removeIf(x -> x instanceof ExpValue);
                        rel.getExpNodes().addAll(newValues);
                    }
                }
            }
            return null;
        }

        @Override
        public Void visit(ExpValue value) {
            return null;
        }

        @Override
        public Void visit(ExpBi bi) {
            return null;
        }

        @Override
        public Void visit(ExpSort expSort) {
            return null;
        }

        @Override
        public Void visit(ExpRange range) {
            return null;
        }
    }
}
