/*
 * Rewrites a logical filter's condition in two passes. First, equalities on one column inside an
 * OR fold into a single IN. Second, an OR with AND sides is distributed into an AND of ORs.
 * onMatch runs optimizeOrToIn first, runs transform only if the result is still an OR, and
 * registers a new filter over the same input. transform makes each n-ary node binary through
 * transformDown, recurses into both sides, and reads the halves of an AND through getLeftRight;
 * every OR it builds passes back through optimizeOrToIn via or().
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.planner;

import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

@SuppressWarnings("checkstyle:methodcount")
public class ExtractCommonToAndRules extends RelOptRule {

    /**
     * Matches any LogicalFilter whatever its inputs, builds results with the logical rel
     * factories, and registers under the description OrToAnd.
     */
    public ExtractCommonToAndRules() {
        super(operand(LogicalFilter.class, any()), RelFactories.LOGICAL_BUILDER, "OrToAnd");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        System.out.println(call);
        // 如果是Filter
        Filter filter = call.rel(0);

        // 获取表达式
        RexNode condition = filter.getCondition();

        // 表达式是 RexCall
        if (condition instanceof RexCall) {
            System.out.println("RexCall");
            System.out.println(condition);
            RexCall rexNode = (RexCall) condition;

            RexBuilder rexBuilder = filter.getCluster().getRexBuilder();

            // Folding runs first, so OR($0 = 1, $0 = 2) becomes IN($0, 1, 2) and never reaches the
            // OR distribution below.
            condition = optimizeOrToIn(condition, rexBuilder);

            // Distribution applies only to a top-level OR; a top-level AND or a single comparison
            // is kept as folding left it.
            if (condition.isA(SqlKind.OR)) {
                condition = transform(condition, rexBuilder);
            }

            // The builder pushes the filter's original input and stacks a fresh filter on it, so
            // the replacement has the same input as the matched node.
            call.transformTo(call.builder().push(filter.getInput()).filter(condition).build());
        } else {
            System.out.println("not RexCall");
            System.out.println(condition);
        }
    }

    /**
     * Makes an n-ary AND or OR binary by nesting every operand but the last: AND(a, b, c) becomes
     * AND(AND(a, b), c). Non-logical nodes and nodes with two or fewer operands come back
     * unchanged. The OR form is refolded, so the result may be an IN or a shorter OR.
     */
    private RexNode transformDown(RexNode rootNode, RexBuilder rexBuilder) {
        if (!rootNode.isA(SqlKind.AND) && !rootNode.isA(SqlKind.OR)) {
            return rootNode;
        }

        List<RexNode> rexNodes = ((RexCall) rootNode).getOperands();
        if (rexNodes.size() > 2) {
            List<RexNode> headList = rexNodes.subList(0, rexNodes.size() - 1);
            RexNode tail = rexNodes.get(rexNodes.size() - 1);

            if (rootNode.isA(SqlKind.AND)) {
                return rexBuilder.makeCall(SqlStdOperatorTable.AND, rexBuilder.makeCall(SqlStdOperatorTable.AND, headList), tail);
            } else {
                return optimizeOrToIn(rexBuilder.makeCall(SqlStdOperatorTable.OR, rexBuilder.makeCall(SqlStdOperatorTable.OR, headList), tail), rexBuilder);
            }
        }
        return rootNode;
    }

    /**
     * Reads only the first two operands of an AND or OR, so callers make the node binary through
     * transformDown first; any other node yields null.
     */
    private LeftRight getLeftRight(RexNode rootNode) {
        if (!rootNode.isA(SqlKind.AND) && !rootNode.isA(SqlKind.OR)) {
            return null;
        }

        List<RexNode> rexNodes = ((RexCall) rootNode).getOperands();

        return new LeftRight(rexNodes.get(0), rexNodes.get(1));
    }

    private RexNode and(RexNode left, RexNode right, RexBuilder rexBuilder) {
        return rexBuilder.makeCall(SqlStdOperatorTable.AND, left, right);
    }

    /**
     * Groups the EQUALS operands of an OR by the first column reference among their operands, or
     * by their first operand when none is a column. Each column group becomes one IN, groups keyed
     * by anything else keep their equalities, and non-equality operands follow the folded ones.
     * Groups come out in hash-map order. Example: OR($0 = 1, 2 = $0, $1 > 3) gives OR(IN($0, 1,
     * 2), $1 > 3). A non-OR node is returned as is.
     */
    private RexNode optimizeOrToIn(RexNode orNode, RexBuilder rexBuilder) {
        if (orNode.isA(SqlKind.OR)) {
            List<RexNode> operands = ((RexCall) orNode).getOperands();
            // 对 = 的进行分组
            Map<RexNode, List<RexNode>> groupBy = operands.stream()
                    .filter(x -> x.isA(SqlKind.EQUALS))
                    .collect(Collectors.groupingBy(x -> {
                        Optional<RexNode> first = ((RexCall) x).getOperands().stream().filter(subx -> subx.isA(SqlKind.INPUT_REF)).findFirst();
                        return first.orElseGet(() -> ((RexCall) x).getOperands().get(0));
                    }));

            // 分组之后产生 in

            // 非= 的结构
            List<RexNode> nonEquals = operands.stream().filter(x -> !x.isA(SqlKind.EQUALS)).collect(Collectors.toList());

            List<RexNode> folded = groupBy.entrySet().stream()
                    .flatMap(e -> {
                        // Only groups keyed by a column become IN. The column comes first, then the
                        // operands of every equality in the group, de-duplicated, so the column
                        // appears once and repeated literals are dropped.
                        if (e.getKey().isA(SqlKind.INPUT_REF)) {
                            List<RexNode> values = Stream.concat(Stream.of(e.getKey()), e.getValue().stream()
                                    .flatMap(s -> ((RexCall) s).getOperands().stream()))
                                    .distinct()
                                    .collect(Collectors.toList());
                            return Stream.of(rexBuilder.makeCall(SqlStdOperatorTable.IN, values));
                        } else {
                            return e.getValue().stream();
                        }
                    }).collect(Collectors.toList());

            LinkedList<RexNode> rexNodes = Lists.newLinkedList(folded);
            rexNodes.addAll(nonEquals);

            // When everything folds into one node, as OR($0 = 1, $0 = 2) folds into IN($0, 1, 2),
            // that node is returned alone instead of a one-operand OR.
            if (rexNodes.size() > 1) {
                return rexBuilder.makeCall(SqlStdOperatorTable.OR, rexNodes);
            }
            return rexNodes.get(0);

        }
        return orNode;
    }


    private RexNode or(RexNode left, RexNode right, RexBuilder rexBuilder) {
        return optimizeOrToIn(rexBuilder.makeCall(SqlStdOperatorTable.OR, left, right), rexBuilder);
    }

    /**
     * Distributes an OR over its AND sides after transforming each side recursively. With ANDs on
     * both sides, (A AND B) OR (C AND D) becomes ((A OR C) AND (B OR D)) AND ((A OR D) AND (B OR
     * C)). With one AND side, (A AND B) OR R becomes (A OR R) AND (B OR R). Non-OR nodes are
     * returned untouched.
     */
    private RexNode transform(RexNode node, RexBuilder rexBuilder) {
        if (node.isA(SqlKind.OR)) {

            RexNode binaryNode = transformDown(node, rexBuilder);
            List<RexNode> rexNodes = ((RexCall) binaryNode).getOperands();

            RexNode originLeft = rexNodes.get(0);
            RexNode originRight = rexNodes.get(1);

            RexNode left = transform(originLeft, rexBuilder);
            RexNode right = transform(originRight, rexBuilder);

            if (left.isA(SqlKind.AND) && right.isA(SqlKind.AND)) {
                // doAnd
                LeftRight andLeft = getLeftRight(transformDown(left, rexBuilder));
                LeftRight andRight = getLeftRight(transformDown(right, rexBuilder));

                RexNode llOr = or(andLeft.getLeft(), andRight.getLeft(), rexBuilder);
                RexNode lrOr = or(andLeft.getLeft(), andRight.getRight(), rexBuilder);
                RexNode rlOr = or(andLeft.getRight(), andRight.getLeft(), rexBuilder);
                RexNode rrOr = or(andLeft.getRight(), andRight.getRight(), rexBuilder);

                return and(and(llOr, rrOr, rexBuilder), and(lrOr, rlOr, rexBuilder), rexBuilder);
            } else if (left.isA(SqlKind.AND)) {
                LeftRight andLeft = getLeftRight(transformDown(left, rexBuilder));
                RexNode lor = or(andLeft.getLeft(), right, rexBuilder);
                RexNode ror = or(andLeft.getRight(), right, rexBuilder);

                return and(lor, ror, rexBuilder);
            } else if (right.isA(SqlKind.AND)) {
                LeftRight andRight = getLeftRight(transformDown(right, rexBuilder));
                RexNode lor = or(left, andRight.getLeft(), rexBuilder);
                RexNode ror = or(left, andRight.getRight(), rexBuilder);

                return and(lor, ror, rexBuilder);
            }
        }

        return node;
    }
}
