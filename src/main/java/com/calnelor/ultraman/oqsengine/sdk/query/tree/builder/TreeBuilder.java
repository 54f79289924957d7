package com.calnelor.ultraman.oqsengine.sdk.query.tree.builder;

import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.BinaryTreeNode;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.dsl.ConditionNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.fun.SqlBetweenOperator;
import org.apache.calcite.sql.fun.SqlLikeOperator;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

/**
 * Parses the condition text of a rule, a SQL where-clause such as
 * {@code amount > 10 and (status = 'A' or status in ('B', 'C'))}, into a condition tree.
 * Supported: AND, OR, =, <>, !=, >, >=, <, <=, LIKE, IN, NOT IN and BETWEEN, each comparing a
 * field (on the left) with literals. Field names keep their case.
 */
public class TreeBuilder {

    /**
     * UNCHANGED casing keeps identifiers as written, so Amount is not upper-cased. LENIENT relaxes
     * the parser's conformance checks.
     */
    private static final SqlParser.Config PARSER_CONFIG = SqlParser.configBuilder()
        .setUnquotedCasing(Casing.UNCHANGED)
        .setQuotedCasing(Casing.UNCHANGED)
        .setConformance(SqlConformanceEnum.LENIENT)
        .build();

    /**
     * The tree of the condition text. A non-empty relPrefix R names the fields of the relation
     * R, so field f becomes "_R.f".
     *
     * @throws IllegalArgumentException when the text cannot be parsed or uses an unsupported form
     */
    public BinaryTreeNode<ConditionNode> build(String ruleConditions, String relPrefix) {
        SqlNode expression;
        try {
            // parseExpression parses one expression rather than a full statement.
            expression = SqlParser.create(ruleConditions, PARSER_CONFIG).parseExpression();
        } catch (SqlParseException ex) {
            // The parse error is kept as the cause, with its position details.
            throw new IllegalArgumentException("Cannot parse rule condition: " + ruleConditions, ex);
        }
        return toTree(expression, relPrefix);
    }

    private BinaryTreeNode<ConditionNode> toTree(SqlNode node, String relPrefix) {
        // A bare identifier, a literal or any other non-call node is rejected, for example a lone
        // field name.
        if (!(node instanceof SqlBasicCall)) {
            throw unsupported(node);
        }
        SqlCall call = (SqlCall) node;
        List<SqlNode> operands = call.getOperandList();
        switch (call.getKind()) {
            case AND:
                return logical(ExpOperator.AND, operands, relPrefix);
            case OR:
                return logical(ExpOperator.OR, operands, relPrefix);
            case EQUALS:
                return compare(ExpOperator.EQUALS, call, relPrefix);
            case NOT_EQUALS:
                return compare(ExpOperator.NOT_EQUALS, call, relPrefix);
            case GREATER_THAN:
                return compare(ExpOperator.GREATER_THAN, call, relPrefix);
            case GREATER_THAN_OR_EQUAL:
                return compare(ExpOperator.GREATER_EQUALS, call, relPrefix);
            case LESS_THAN:
                return compare(ExpOperator.LESS_THAN, call, relPrefix);
            case LESS_THAN_OR_EQUAL:
                return compare(ExpOperator.LESS_EQUALS, call, relPrefix);
            case LIKE:
                // NOT LIKE and LIKE ... ESCAPE have no counterpart
                if (((SqlLikeOperator) call.getOperator()).isNegated() || operands.size() != 2) {
                    throw unsupported(node);
                }
                return compare(ExpOperator.LIKE, call, relPrefix);
            case IN:
                return compare(ExpOperator.IN, call, relPrefix);
            case NOT_IN:
                return compare(ExpOperator.NOT_IN, call, relPrefix);
            case BETWEEN:
                // NOT BETWEEN has no single counterpart and is rejected.
                if (((SqlBetweenOperator) call.getOperator()).isNegated()) {
                    throw unsupported(node);
                }
                return compare(ExpOperator.GREATER_EQ_AND_LESS_EQ, call, relPrefix);
            // NOT, IS NULL, function calls and any other kind end here.
            default:
                throw unsupported(node);
        }
    }

    /**
     * Operands beyond two are nested to the left: a AND b AND c gives (a AND b) AND c.
     */
    private BinaryTreeNode<ConditionNode> logical(ExpOperator operator, List<SqlNode> operands, String relPrefix) {
        // Handles both a flat operand list and already nested binary calls.
        BinaryTreeNode<ConditionNode> tree = toTree(operands.get(0), relPrefix);
        for (int i = 1; i < operands.size(); i++) {
            tree = new BinaryTreeNode<>(ConditionNode.logical(operator), tree, toTree(operands.get(i), relPrefix));
        }
        return tree;
    }

    /**
     * A leaf: the first operand is the field, the others (or the items of a list operand) the
     * values.
     */
    private BinaryTreeNode<ConditionNode> compare(ExpOperator operator, SqlCall call, String relPrefix) {
        List<SqlNode> operands = call.getOperandList();
        // The field must be on the left: "10 < amount" is rejected, not flipped.
        if (!(operands.get(0) instanceof SqlIdentifier)) {
            throw unsupported(call);
        }
        // A compound identifier t.code is joined back to "t.code".
        String field = String.join(".", ((SqlIdentifier) operands.get(0)).names);
        if (relPrefix != null && !relPrefix.isEmpty()) {
            // The prefix is applied after joining, so t.code with prefix R gives "_R.t.code".
            field = PropertyHelper.generateRelatedFieldName(relPrefix, field);
        }
        List<String> values = new ArrayList<>();
        for (SqlNode operand : operands.subList(1, operands.size())) {
            // For IN / NOT IN the list operand is flattened: status in ('B', 'C') gives ["B",
            // "C"].
            if (operand instanceof SqlNodeList) {
                for (SqlNode item : (SqlNodeList) operand) {
                    // Each item must be a literal, so a nested expression or subquery throws.
                    values.add(literal(item));
                }
            } else {
                values.add(literal(operand));
            }
        }
        return new BinaryTreeNode<>(ConditionNode.condition(field, operator, values));
    }

    /**
     * The text of a literal; booleans as "true"/"false", a minus sign kept on numbers.
     */
    private String literal(SqlNode node) {
        // A NULL literal is not a value, so "x = null" is rejected.
        if (node instanceof SqlLiteral && ((SqlLiteral) node).getTypeName() != SqlTypeName.NULL) {
            SqlLiteral literal = (SqlLiteral) node;
            if (literal.getTypeName() == SqlTypeName.BOOLEAN) {
                // booleanValue gives lower-case "true" / "false", whatever the case in the text.
                return String.valueOf(literal.booleanValue());
            }
            // toValue gives the unquoted text, so 'A' becomes A.
            return literal.toValue();
        }
        // A negative number can arrive as a prefix minus over a literal; its sign is put back, so
        // -5 gives "-5".
        if (node.getKind() == SqlKind.MINUS_PREFIX
            && ((SqlCall) node).operand(0) instanceof SqlLiteral) {
            return "-" + literal(((SqlCall) node).operand(0));
        }
        throw unsupported(node);
    }

    /**
     * Returned, not thrown, so callers write "throw unsupported(...)" and every switch branch
     * visibly ends.
     */
    private IllegalArgumentException unsupported(SqlNode node) {
        return new IllegalArgumentException("Unsupported rule condition: " + node);
    }
}
