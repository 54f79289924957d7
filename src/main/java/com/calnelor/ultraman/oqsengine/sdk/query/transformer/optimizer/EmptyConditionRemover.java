/*
 * Folds always-true and always-false conditions out of a query's filter tree. transform treats the
 * top-level filter list as one AND, rebuilds it bottom-up with optimizer, and puts the single
 * resulting node into a new ExpQuery that copies projects, sorts, grouping and range. Each AND or
 * OR node is simplified after its children, so a constant produced deep in the tree can collapse
 * every level above it. Inputs that are not ExpQuery pass through unchanged.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;

import java.util.List;
import java.util.stream.Collectors;

public class EmptyConditionRemover implements ExpConditionOptimizer {

    public ExpRel transform(ExpContext expContext, ExpRel expRel) {
        if (expRel instanceof ExpQuery) {
            ExpQuery newQuery = new ExpQuery();
            newQuery.project(expRel.getProjects());
            newQuery.sort(expRel.getSorts());
            newQuery.groupBy(expRel.getGroupBy());
            // Top-level filters form an implicit conjunction, hence AND as the root operator; an
            // empty filter list yields an AND condition with no children.
            newQuery.filters(optimizer(ExpOperator.AND, expRel.getFilters()));

            if (expRel.getRange() != null) {
                newQuery.range(expRel.getRange().getIndex(), expRel.getRange().getSize());
            }
            return newQuery;
        }
        return expRel;
    }

    /**
     * Returns one node for the operator applied to oldFilters. AND/OR children are simplified
     * first, and leaf conditions and other nodes are kept as they are. Only ExpCondition nodes are
     * tested with isAlwaysTrue and isAlwaysFalse, so a child that became a constant during
     * recursion is seen here.
     */
    private ExpNode optimizer(ExpOperator expOperator, List<ExpNode> oldFilters) {

        List<ExpNode> optimized = oldFilters.stream()
            .map(x -> {
                if (x instanceof ExpCondition) {
                    if (((ExpCondition) x).getOperator() == ExpOperator.OR || ((ExpCondition) x).getOperator() == ExpOperator.AND) {
                        return optimizer(((ExpCondition) x).getOperator(), ((ExpCondition) x).getExpNodes());
                    }
                }
                return x;
            })
            .collect(Collectors.toList());

        // OR rules: false children are dropped, any true child makes the whole node true, and
        // all-false children make it false. Example: OR(false, a=1) becomes OR(a=1), OR(false,
        // true, a=1) becomes true, and OR(false, false) becomes false.
        if (expOperator == ExpOperator.OR) {
            List<ExpNode> alwaysFalse = optimized.stream()
                .filter(x -> {
                    if (x instanceof ExpCondition) {
                        return ((ExpCondition) x).isAlwaysFalse();
                    }
                    return false;
                })
                .collect(Collectors.toList());

            if (!alwaysFalse.isEmpty()) {
                // The size check separates some-false from all-false children; equal sizes mean
                // every child is false.
                if (optimized.size() != alwaysFalse.size()) {
                    //不是完全的等因于没有这个过滤条件
                    optimized.removeAll(alwaysFalse);

                    boolean hasAlwaysTrue = optimized.stream().anyMatch(x -> {
                        if (x instanceof ExpCondition) {
                            return ((ExpCondition) x).isAlwaysTrue();
                        }
                        return false;
                    });

                    if (hasAlwaysTrue) {
                        return ExpCondition.alwaysTrue();
                    } else {
                        return ExpCondition.call(expOperator, optimized);
                    }
                } else {
                    return ExpCondition.alwaysFalse();
                }
            } else {
                //没有false则看看有没有true了
                boolean hasAlwaysTrue = optimized.stream().anyMatch(x -> {
                    if (x instanceof ExpCondition) {
                        return ((ExpCondition) x).isAlwaysTrue();
                    }
                    return false;
                });

                // With no constant children the list is kept whole, and even a single child stays
                // wrapped in an OR node.
                if (hasAlwaysTrue) {
                    return ExpCondition.alwaysTrue();
                } else {
                    return ExpCondition.call(expOperator, optimized);
                }
            }
        } else if (expOperator == ExpOperator.AND) {
            // AND rules mirror OR: true children are dropped, any false child makes the node
            // false, and all-true children make it true. Example: AND(true, a=1) becomes AND(a=1),
            // AND(true, false) becomes false, and AND(true, true) becomes true.
            List<ExpNode> alwaysTrue = optimized.stream()
                .filter(x -> {
                    if (x instanceof ExpCondition) {
                        return ((ExpCondition) x).isAlwaysTrue();
                    }
                    return false;
                })
                .collect(Collectors.toList());

            if (!alwaysTrue.isEmpty()) {
                if (optimized.size() != alwaysTrue.size()) {
                    // Only the true nodes are removed before the false check, so AND(true, false,
                    // a=1) still collapses to false.
                    optimized.removeAll(alwaysTrue);
                    boolean hasAlwaysFalse = optimized.stream().anyMatch(x -> {
                        if (x instanceof ExpCondition) {
                            return ((ExpCondition) x).isAlwaysFalse();
                        }
                        return false;
                    });

                    if (hasAlwaysFalse) {
                        return ExpCondition.alwaysFalse();
                    } else {
                        return ExpCondition.call(expOperator, optimized);
                    }
                } else {
                    return ExpCondition.alwaysTrue();
                }
            } else {
                boolean hasAlwaysFalse = optimized.stream().anyMatch(x -> {
                    if (x instanceof ExpCondition) {
                        return ((ExpCondition) x).isAlwaysFalse();
                    }
                    return false;
                });

                // A false child wins even when no true child was present, e.g. AND(false, a=1)
                // becomes false.
                if (hasAlwaysFalse) {
                    return ExpCondition.alwaysFalse();
                } else {
                    return ExpCondition.call(expOperator, optimized);
                }
            }
        } else {
            return ExpCondition.call(expOperator, optimized);
        }
    }

    private boolean isSingle(ExpNode expNode) {
        if (expNode instanceof ExpCondition) {
            ExpOperator operator = ((ExpCondition) expNode).getOperator();
            if (operator == ExpOperator.OR || operator == ExpOperator.AND) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    class HasEmptyNode implements ExpVisitor {

        boolean hasEmpty = false;

        @Override
        public Object visit(ExpField field) {
            return null;
        }

        @Override
        public Object visit(ExpCondition rel) {

            if (rel.getOperator() == ExpOperator.AND || rel.getOperator() == ExpOperator.OR) {
                if (rel.getExpNodes().isEmpty()) {
                    hasEmpty = true;
                } else {
                    rel.getExpNodes().forEach(x -> {
                        x.accept(this);
                    });
                }
            } else if (rel.getOperator() == ExpOperator.DUMMY) {
                hasEmpty = true;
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
    }

    public int getOrder() {
        return 0;
    }

    public String name() {
        return "empty_remover";
    }
}
