/*
 * Checks the query DSL in memory: building values and conditions, merging queries, turning
 * requests, id tuples, rule nodes and rule SQL into condition trees, and converting a tree into a
 * legacy SelectByCondition request. Results are compared as text. The text helpers print a field
 * as its name, a value as its string, and a condition as its operator's short name followed by its
 * children in parentheses, for example eq(a,1). Only the last test reads a schema, taken from the
 * EntityFacade bean for ORDER.
 */
package com.calnelor.ultraman.oqsengine.sdk.optimizer;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;
import com.calnelor.ultraman.oqsengine.pojo.compatible.Compatibility;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.compatibilty.CompatibilityLine;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.builder.TreeBuilder;
import com.calnelor.ultraman.oqsengine.sdk.utils.RelTreeHelper;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QueryDslTest {

    /** Breaks when values stop expanding from collections or a merge changes the queries it merges. */
    @Test
    void valuesExpandAndMergesCopy() {
        // A collection expands into one value per element. The null is dropped and BigDecimal 1E+3
        // prints as plain 1000, so four elements give three values.
        assertEquals("[1000, a, 2]", text(ExpValue.from(Arrays.asList(new BigDecimal("1E+3"), null, "a", 2L))));
        // A null input gives no value at all, not an empty one.
        assertNull(ExpValue.from(null));

        ExpCondition a = eq("a", "1");
        ExpQuery query = new ExpQuery().filters(a).project(Arrays.asList(ExpField.field("x"))).range(2, 5);
        // mergeAnd puts the other query's filters after this one's. It keeps this query's range
        // index 2 over the other's 9, and leaves query itself with its single filter, as checked
        // below.
        ExpRel merged = query.mergeAnd(new ExpQuery().filters(eq("b", "2")).range(9, 9));
        assertEquals("[eq(a,1), eq(b,2)]", text(merged.getFilters()));
        assertEquals(2, merged.getRange().getIndex());
        assertEquals(1, query.getFilters().size());

        // The merged projects read [x, y] while query still holds only x.
        ExpRel projected = query.mergeOrProjects(Arrays.asList(ExpField.field("x"), ExpField.field("y")));
        assertEquals("[x, y]", text(projected.getProjects()));
        assertEquals(1, query.getProjects().size());
        // withRange returns a query with index 3 while the original stays at index 2. Together
        // with the checks above, this shows query's filters, projects and range are left as they
        // were by every merge.
        assertEquals(3, ExpFactory.withRange(query, new ExpRange(3, 1)).getRange().getIndex());
        assertEquals(2, query.getRange().getIndex());
    }

    /** Breaks when a request, an id lookup or data-rule nodes no longer become the same query tree. */
    @Test
    void factoryBuildsQueries() {
        ConditionQueryRequest request = new ConditionQueryRequest();
        // GE_LT with the two values "1" and "5" becomes the single condition ge_lt(qty,1,5).
        request.setConditions(Arrays.asList(new ConditionQueryRequest.Condition("qty", "GE_LT", Arrays.asList("1", "5"))));
        request.setSorts(Collections.singletonList(new ConditionQueryRequest.Sort("qty", "desc")));
        // Even with pageNo set to 2, the built query is expected to carry no range, and the sort
        // direction "desc" maps to DESCEND.
        request.setPageNo(2);
        ExpQuery query = ExpFactory.createFrom(request);
        assertEquals("[ge_lt(qty,1,5)]", text(query.getFilters()));
        assertEquals(ExpSort.Sort.DESCEND, query.getSorts().getSorts().get(0).getSort());
        assertNull(query.getRange());

        // A (field, value) tuple becomes one equality filter, here eq(id,7).
        assertEquals("[eq(id,7)]", text(ExpFactory.createFrom(Tuple.of("id", 7L)).getFilters()));
        // Rule nodes are joined under one and. Each field is prefixed with "_" and the relation
        // name passed in, so level under "customer" becomes _customer.level.
        assertEquals("and(in(_customer.level,1,2),eq(_customer.tag,t))", text(ExpFactory.createFromRuleNodeDTO(Arrays.asList(
            new RuleNodeDTO("level", "in", Arrays.asList("1", "2")), new RuleNodeDTO("tag", "eq", Arrays.asList("t"))), "customer")));
    }

    /** Breaks when rule SQL text is parsed into a different condition tree or unsupported text is let through. */
    @Test
    void treeBuilderParsesRuleText() {
        TreeBuilder builder = new TreeBuilder();
        // ANDs nest left to right and the parenthesised OR stays one node. The minus sign of -5 is
        // kept, and BETWEEN 1 AND 9 becomes the inclusive ge_le(qty,1,9).
        assertEquals("and(and(gt(qty,-5),or(eq(tag,a),in(tag,b,c))),ge_le(qty,1,9))", text(ExpFactory.createFrom(
            builder.build("qty > -5 and (tag = 'a' or tag in ('b', 'c')) and qty between 1 and 9", ""))));
        // A non-empty relation name prefixes columns as rule nodes do, and NOT IN prints as ni.
        assertEquals("ni(_lines.qty,1)", text(ExpFactory.createFrom(builder.build("qty not in (1)", "lines"))));
        // NOT LIKE, a comparison missing its right side, and a comparison against an unquoted name
        // (other) must each be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> builder.build("tag not like 'a%'", ""));
        assertThrows(IllegalArgumentException.class, () -> builder.build("qty >", ""));
        assertThrows(IllegalArgumentException.class, () -> builder.build("qty = other", ""));
    }

    /** Breaks when a legacy request keeps a related condition's identifier flag or codes every ".*" column alike. */
    @Test
    void legacyRequestClearsIdentifierAndNamesColumns() {
        // The context reads the ORDER schema so the _customer columns can be resolved.
        ExpContext context = new ExpContext().withContext(new HashMap<>())
            .setSchema(bean(EntityFacade.class).getReader(ORDER, new HashMap<>()));
        // UNDERSCORE_JOIN_FIELD with NO_IDENTIFIER drops the identifier flag from the condition on
        // _customer.id. It also expands _customer.* into named columns, so the second query field
        // is expected to be _customer.name.
        SelectByCondition request = RelTreeHelper.relToCondition(new ExpQuery().filters(eq("_customer.id", "1"))
            .project(Arrays.asList(ExpField.field("_customer.*"))), context,
            new CompatibilityLine(Compatibility.UNDERSCORE_JOIN_FIELD, Compatibility.NO_IDENTIFIER), true, null, null);
        assertFalse(request.getConditions().getFields(0).getField().getIdentifier());
        assertEquals("_customer.name", request.getQueryFields(1).getCode());
    }

    /**
     * Builds an equality with a string value, printed by text as eq(field,value).
     */
    private static ExpCondition eq(String field, String value) {
        return ExpCondition.call(ExpOperator.EQUALS, ExpField.field(field), ExpValue.from(value));
    }

    /**
     * Prints a list as [a, b], for filter and project lists.
     */
    private static String text(List<? extends ExpNode> nodes) {
        return nodes.stream().map(QueryDslTest::text).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Fields and values are leaves. Any other node is cast to ExpCondition and printed by
     * recursing into its children.
     */
    private static String text(ExpNode node) {
        if (node instanceof ExpField) {
            return ((ExpField) node).getName();
        }
        if (node instanceof ExpValue) {
            return ((ExpValue) node).getStrValue();
        }
        // A node that is neither a field, a value nor a condition throws ClassCastException here.
        ExpCondition condition = (ExpCondition) node;
        return condition.getOperator().getShortName() + condition.getExpNodes().stream()
            .map(QueryDslTest::text).collect(Collectors.joining(",", "(", ")"));
    }
}
