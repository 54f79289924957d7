/*
 * Converts between the SDK's expression tree and Calcite relational plans in both directions.
 * toRelTree scans the entity by its code, then turns the ExpRel filters into one condition through
 * RelTreeVisitor. It then adds sorting and an offset/limit from the same ExpRel. toExpTree walks
 * down a plan to its filter and rebuilds an ExpNode through ExpTreeVisitor, mapping column indexes
 * to names in the supplied field list. Both visitors map the same nine single comparisons, while
 * range operators come back as an AND of two comparisons.
 */
package com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.utils;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexCorrelVariable;
import org.apache.calcite.rex.RexDynamicParam;
import org.apache.calcite.rex.RexFieldAccess;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexLocalRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexOver;
import org.apache.calcite.rex.RexPatternFieldRef;
import org.apache.calcite.rex.RexRangeRef;
import org.apache.calcite.rex.RexSubQuery;
import org.apache.calcite.rex.RexTableInputRef;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.RelBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("checkstyle:RegexpSingleLine")
public class ExpTreeToRel {

    private static Logger logger = LoggerFactory.getLogger(ExpTreeToRel.class);

    /**
     * build RelNode from ExpRel
     *
     * @param schema class need to change to RelNode
     * @param root   root ExpRel node
     * @return RelNode tree
     */
    public static RelNode toRelTree(IEntityClass schema, ExpRel root, FrameworkConfig config) {
        long builderStart = System.currentTimeMillis();
        RelBuilder builder = ExpTreeToRel.getBuilder(config);
        long builderEnd = System.currentTimeMillis();
        logger.info("Builder time {}", builderEnd - builderStart);

        // The Builder1 to Builder5 timings are all measured from this one mark, so each logged
        // figure is cumulative rather than per step.
        long relNodeBuildEnd = System.currentTimeMillis();

        List<ExpNode> filters = root.getFilters();

        logger.info("Builder1 time {}", System.currentTimeMillis() - relNodeBuildEnd);
        // Scanning pushes the entity's table, looked up by its code, onto the builder stack; the
        // visitor resolves field names against it, so the scan must precede building the
        // condition.
        RelBuilder scan = builder.scan(schema.code());
        logger.info("Builder2 time {}", System.currentTimeMillis() - relNodeBuildEnd);
        ExpVisitor<RexNode> visitor = new RelTreeVisitor(scan);
        logger.info("Builder3 time {}", System.currentTimeMillis() - relNodeBuildEnd);

        // An empty filter list becomes a TRUE literal through the AND visitor, so a filter is
        // always applied.
        RexNode condition = ExpCondition.call(ExpOperator.AND, filters).accept(visitor);

        logger.info("Builder4 time {}", System.currentTimeMillis() - relNodeBuildEnd);
        // Filtering is stacked before any sort or limit, so those apply to the filtered rows.
        scan = scan.filter(condition);


        // sorts
        if (root.getSorts() != null) {
            List<RexNode> rexNodes = new LinkedList<>();
            for (ExpSort.FieldSort fieldSort : root.getSorts().getSorts()) {
                RexNode rexNode;
                if (fieldSort.getSort() == ExpSort.Sort.ASCEND) {
                    // Fields are resolved against the top of the builder stack, which at this
                    // point is the scan plus any filter.
                    rexNode = builder.field(fieldSort.getCode());
                } else {
                    // Descending order is expressed by wrapping the field in a DESC call, which
                    // the sort step reads as a descending key; ascending keys stay the plain
                    // field.
                    rexNode = builder.call(SqlStdOperatorTable.DESC, builder.field(fieldSort.getCode()));
                }

                rexNodes.add(rexNode);
            }

            // 增加排序
            scan = scan.sort(rexNodes);
        }

        // With no range, or one marked as covering everything, no limit is added and every
        // matching row is returned.
        ExpRange range = root.getRange();
        // The index is 1-based: index 2 with size 10 skips 10 rows and takes 10.
        if (range != null && !range.isAll()) {
            scan = scan.limit((range.getIndex() - 1) * range.getSize(), range.getSize());
        }

        // build pops the top of the stack, which holds the last of filter, sort or limit added.
        RelNode build = scan.build();

        logger.info("Builder5 time {}", System.currentTimeMillis() - relNodeBuildEnd);

        return build;
    }

    /**
     * 封装builder 创建
     *
     * @param config 配置
     * @return builder
     */
    private static RelBuilder getBuilder(FrameworkConfig config) {
        long current = System.currentTimeMillis();
        RelBuilder relBuilder = RelBuilder.create(config);

        logger.info("Create Time {}", System.currentTimeMillis() - current);

        return relBuilder;
    }

    /**
     * 将表达式树转换为 RexNode.
     */
    static class RelTreeVisitor implements ExpVisitor<RexNode> {

        private RelBuilder builder;

        /**
         * The builder must already hold the scanned table, because field names are resolved
         * against the top of its stack.
         */
        public RelTreeVisitor(RelBuilder builder) {
            this.builder = builder;
        }

        @Override
        public RexNode visit(ExpField field) {
            return builder.field(field.getName());
        }

        /**
         * Turns a condition into a Calcite call. AND and OR are tested first, so the alwaysTrue
         * and alwaysFalse flags only matter for other operators, where they become 1 = 1 and 1 =
         * 0. A single mapped operator takes every child as an operand, as in IN(field, v1, v2). A
         * range operator needs exactly three children, field, lower and upper:
         * GREATER_EQ_AND_LESS_THAN over [f, 1, 10] becomes AND(f >= 1, f < 10). Anything else
         * throws.
         */
        @Override
        public RexNode visit(ExpCondition rel) {

            if (rel.getOperator() == ExpOperator.AND) {
                return builder.and(rel.getExpNodes().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
            }

            if (rel.getOperator() == ExpOperator.OR) {
                // meet empty
                if (rel.getExpNodes().isEmpty()) {
                    // An empty OR counts as no restriction and yields TRUE rather than an OR with
                    // no operands.
                    return builder.literal(true);
                }
                return builder.or(rel.getExpNodes().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
            }

            if (rel.isAlwaysTrue()) {
                return builder.call(SqlStdOperatorTable.EQUALS, builder.literal(1), builder.literal(1));
            }

            if (rel.isAlwaysFalse()) {
                return builder.call(SqlStdOperatorTable.EQUALS, builder.literal(1), builder.literal(0));
            }


            List<SqlOperator> sqlOperators = toSqlOperator(rel.getOperator());
            if (sqlOperators.size() > 0) {
                if (sqlOperators.size() != 2) {
                    return builder.call(sqlOperators.get(0), rel.getExpNodes().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
                }

                if (rel.getExpNodes().size() == 3) {
                    // The field child is visited once per comparison, so each side gets its own
                    // field reference.
                    RexNode left = builder.call(sqlOperators.get(0), rel.getExpNodes().get(0).accept(this), rel.getExpNodes().get(1).accept(this));
                    RexNode right = builder.call(sqlOperators.get(1), rel.getExpNodes().get(0).accept(this), rel.getExpNodes().get(2).accept(this));

                    return builder.and(left, right);
                }
            }

            // Reached for operators with no mapping, and for range operators that do not have
            // exactly three children.
            throw new RuntimeException("Invalid tree");
        }

        @Override
        public RexNode visit(ExpValue value) {
            // Every value becomes a string literal, whatever the field's type.
            return builder.literal(value.getStrValue());
        }

        @Override
        public RexNode visit(ExpBi bi) {
            return null;
        }

        /**
         * Sorts and range are read straight from the ExpRel in toRelTree, so these visits return
         * null.
         */
        @Override
        public RexNode visit(ExpSort expSort) {
            return null;
        }

        @Override
        public RexNode visit(ExpRange range) {
            return null;
        }

        /**
         * Maps a single comparison to one Calcite operator, and a two-sided range to a pair with
         * the lower bound first and the upper bound second. AND, OR and any other operator get an
         * empty list, which makes the caller throw.
         */
        private List<SqlOperator> toSqlOperator(ExpOperator operator) {
            switch (operator) {
                case EQUALS:
                    return Collections.singletonList(SqlStdOperatorTable.EQUALS);
                case NOT_EQUALS:
                    return Collections.singletonList(SqlStdOperatorTable.NOT_EQUALS);
                case LIKE:
                    return Collections.singletonList(SqlStdOperatorTable.LIKE);
                case NOT_IN:
                    return Collections.singletonList(SqlStdOperatorTable.NOT_IN);
                case IN:
                    return Collections.singletonList(SqlStdOperatorTable.IN);
                case GREATER_EQUALS:
                    return Collections.singletonList(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL);
                case GREATER_THAN:
                    return Collections.singletonList(SqlStdOperatorTable.GREATER_THAN);
                case LESS_EQUALS:
                    return Collections.singletonList(SqlStdOperatorTable.LESS_THAN_OR_EQUAL);
                case LESS_THAN:
                    return Collections.singletonList(SqlStdOperatorTable.LESS_THAN);
                case GREATER_EQ_AND_LESS_EQ:
                    return Arrays.asList(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, SqlStdOperatorTable.LESS_THAN_OR_EQUAL);
                case GREATER_THAN_AND_LESS_EQ:
                    return Arrays.asList(SqlStdOperatorTable.GREATER_THAN, SqlStdOperatorTable.LESS_THAN_OR_EQUAL);
                case GREATER_THAN_AND_LESS_THAN:
                    return Arrays.asList(SqlStdOperatorTable.GREATER_THAN, SqlStdOperatorTable.LESS_THAN);
                case GREATER_EQ_AND_LESS_THAN:
                    return Arrays.asList(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL, SqlStdOperatorTable.LESS_THAN);
                default:
                    return Collections.emptyList();
            }

        }
    }


    /**
     * get Tree From Filter
     *
     * @param root filter rel node, or the limit / sort above it
     * @return ExpNode
     */
    public static ExpNode toExpTree(RelNode root, List<RelDataTypeField> fields) {

        // Descends through single-input nodes, such as a sort or limit, until a LogicalFilter is
        // found; the walk stops at a node with no input or several inputs.
        while (!(root instanceof LogicalFilter) && root.getInputs().size() == 1) {
            root = root.getInput(0);
        }
        if (root instanceof LogicalFilter) {
            LogicalFilter logicalFilter = (LogicalFilter) root;
            return logicalFilter.getCondition().accept(new ExpTreeVisitor(fields));
        }

        // A plan with no filter reachable this way means no restriction.
        return ExpCondition.alwaysTrue();
    }

    static class ExpTreeVisitor implements RexVisitor<ExpNode> {

        /**
         * Looked up by the index in each column reference, so it must list fields in the order of
         * the filtered relation's row type.
         */
        List<RelDataTypeField> fields;

        public ExpTreeVisitor(List<RelDataTypeField> fields) {
            this.fields = fields;
        }

        @Override
        public ExpNode visitInputRef(RexInputRef inputRef) {
            int index = inputRef.getIndex();
            return ExpField.field(fields.get(index).getName());
        }

        @Override
        public ExpNode visitLocalRef(RexLocalRef localRef) {
            return null;
        }

        @Override
        public ExpNode visitLiteral(RexLiteral literal) {
            // The literal's value is converted to its string form, mirroring how toRelTree builds
            // every value as a string literal.
            return ExpValue.literal(literal.getValueAs(String.class));
        }

        /**
         * Reverse of toSqlOperator for single comparisons only; range pairs arrive as an AND of
         * two separate comparisons. Unknown operators give null.
         */
        private ExpOperator toExpOperator(SqlOperator op) {
            if (op.equals(SqlStdOperatorTable.EQUALS)) {
                return ExpOperator.EQUALS;
            } else if (op.equals(SqlStdOperatorTable.NOT_EQUALS)) {
                return ExpOperator.NOT_EQUALS;
            } else if (op.equals(SqlStdOperatorTable.IN)) {
                return ExpOperator.IN;
            } else if (op.equals(SqlStdOperatorTable.GREATER_THAN)) {
                return ExpOperator.GREATER_THAN;
            } else if (op.equals(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)) {
                return ExpOperator.GREATER_EQUALS;
            } else if (op.equals(SqlStdOperatorTable.LESS_THAN)) {
                return ExpOperator.LESS_THAN;
            } else if (op.equals(SqlStdOperatorTable.LESS_THAN_OR_EQUAL)) {
                return ExpOperator.LESS_EQUALS;
            } else if (op.equals(SqlStdOperatorTable.LIKE)) {
                return ExpOperator.LIKE;
            } else if (op.equals(SqlStdOperatorTable.NOT_IN)) {
                return ExpOperator.NOT_IN;
            } else {
                return null;
            }
        }

        /**
         * AND and OR keep all their operands as children. Any other call needs an operator known
         * to toExpOperator, otherwise its operands are logged and a RuntimeException is thrown.
         */
        @Override
        public ExpNode visitCall(RexCall call) {
            if (call.isA(SqlKind.AND)) {
                return ExpCondition.call(ExpOperator.AND, call.getOperands().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
            } else if (call.isA(SqlKind.OR)) {
                return ExpCondition.call(ExpOperator.OR, call.getOperands().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
            } else {
                ExpOperator expOperator = toExpOperator(call.getOperator());
                if (expOperator != null) {
                    return ExpCondition.call(expOperator, call.getOperands().stream().map(x -> x.accept(this)).collect(Collectors.toList()));
                }
            }

            logger.warn(call.getOperands() + " is not support ");
            throw new RuntimeException(call.getOperands() + " is not support ");
        }

        /**
         * Expression kinds other than literals, column references and calls map to null.
         */
        @Override
        public ExpNode visitOver(RexOver over) {
            return null;
        }

        @Override
        public ExpNode visitCorrelVariable(RexCorrelVariable correlVariable) {
            return null;
        }

        @Override
        public ExpNode visitDynamicParam(RexDynamicParam dynamicParam) {
            return null;
        }

        @Override
        public ExpNode visitRangeRef(RexRangeRef rangeRef) {
            return null;
        }

        @Override
        public ExpNode visitFieldAccess(RexFieldAccess fieldAccess) {
            return null;
        }

        @Override
        public ExpNode visitSubQuery(RexSubQuery subQuery) {
            return null;
        }

        @Override
        public ExpNode visitTableInputRef(RexTableInputRef fieldRef) {
            return null;
        }

        @Override
        public ExpNode visitPatternFieldRef(RexPatternFieldRef fieldRef) {
            return null;
        }
    }
}
