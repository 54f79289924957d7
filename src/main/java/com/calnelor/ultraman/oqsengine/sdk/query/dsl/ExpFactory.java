package com.calnelor.ultraman.oqsengine.sdk.query.dsl;

import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;
import com.calnelor.ultraman.oqsengine.pojo.utils.PropertyHelper;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.BinaryTreeNode;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.dsl.ConditionNode;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds query trees from the other forms a query arrives in.
 */
public class ExpFactory {

    private ExpFactory() {
    }

    /**
     * The condition of a condition tree: logical nodes become AND / OR over their children,
     * leaves become field comparisons.
     */
    public static ExpCondition createFrom(BinaryTreeNode<ConditionNode> tree) {
        ConditionNode node = tree.getValue();
        if (node.isLogical()) {
            // A logical node with neither child yields an AND / OR with no operands.
            List<ExpNode> children = new ArrayList<>();
            if (tree.getLeft() != null) {
                children.add(createFrom(tree.getLeft()));
            }
            if (tree.getRight() != null) {
                children.add(createFrom(tree.getRight()));
            }
            return ExpCondition.call(node.getOperator(), children);
        }
        // ExpValue.from drops null elements and gives null for a null value list, which is passed
        // on as is.
        return ExpCondition.call(node.getOperator(), ExpField.field(node.getField()), ExpValue.from(node.getValues()));
    }

    /**
     * The AND of the rule nodes. A non-empty relPrefix R names the fields of the relation R, so
     * field f becomes "_R.f".
     */
    public static ExpCondition createFromRuleNodeDTO(List<RuleNodeDTO> ruleNodes, String relPrefix) {
        List<ExpNode> conditions = new ArrayList<>();
        for (RuleNodeDTO ruleNode : ruleNodes) {
            // A null prefix and an empty prefix both leave the plain field name.
            String field = relPrefix == null || relPrefix.isEmpty()
                ? ruleNode.getField() : PropertyHelper.generateRelatedFieldName(relPrefix, ruleNode.getField());
            // fromShortName throws IllegalArgumentException on an unknown operator, so one bad
            // rule node fails the whole call.
            conditions.add(ExpCondition.call(ExpOperator.fromShortName(ruleNode.getOperator()),
                ExpField.field(field), ExpValue.from(ruleNode.getValues())));
        }
        // An empty rule list gives an AND with no operands.
        return ExpCondition.call(ExpOperator.AND, conditions);
    }

    /**
     * The query of a request: one filter per condition, its projections, sorts and page (set
     * only when both pageNo and pageSize are given).
     */
    public static ExpQuery createFrom(ConditionQueryRequest request) {
        ExpQuery query = new ExpQuery();
        if (request.getConditions() != null) {
            for (ConditionQueryRequest.Condition condition : request.getConditions()) {
                // Each condition is its own top-level filter, and ExpRel ANDs top-level filters.
                query.filters(ExpCondition.call(ExpOperator.fromShortName(condition.getOperator()),
                    ExpField.field(condition.getField()), ExpValue.from(condition.getValues())));
            }
        }
        if (request.getProjects() != null) {
            List<ExpNode> projects = new ArrayList<>();
            request.getProjects().forEach(name -> projects.add(ExpField.field(name)));
            query.project(projects);
        }
        // An empty sort list leaves the sorts null rather than setting an empty ExpSort.
        if (request.getSorts() != null && !request.getSorts().isEmpty()) {
            ExpSort sort = ExpSort.init();
            request.getSorts().forEach(x -> sort.withSort(x.getField(), x.getOrder()));
            query.sort(sort);
        }
        // A lone pageNo or pageSize is ignored, and the range stays null.
        if (request.getPageNo() != null && request.getPageSize() != null) {
            query.range(request.getPageNo(), request.getPageSize());
        }
        return query;
    }

    /**
     * The query "field = value".
     */
    public static ExpQuery createFrom(Tuple2<String, ?> fieldValue) {
        // The value goes through ExpValue.from, so a collection becomes several values.
        return new ExpQuery().filters(
            ExpCondition.call(ExpOperator.EQUALS, ExpField.field(fieldValue._1()), ExpValue.from(fieldValue._2())));
    }

    /**
     * A copy of the rel with the range replaced.
     */
    public static ExpRel withRange(ExpRel rel, ExpRange range) {
        // The new query gets its own projection and filter lists, but their nodes, the sort and
        // the group-by list are shared with rel.
        return ExpQuery.copyOf(rel, range);
    }
}
