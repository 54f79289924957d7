/*
 * Checks the query optimisers both against the running engine and in memory. The first two tests
 * create customers and orders under one tag value through the EntityFacade and query them back, so
 * the rows answered after optimisation can be compared with the rows that were written. The other
 * tests call CalciteConditionOptimizer, ConditionPrinter and EmptyConditionRemover directly and
 * inspect the SQL text or the folded condition tree. The eq, and and or helpers build condition
 * trees. names collects the name column of the answered rows as a set, so row order does not
 * matter.
 */
package com.calnelor.ultraman.oqsengine.sdk.optimizer;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.VIP;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.CalciteConditionOptimizer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.EmptyConditionRemover;
import com.calnelor.ultraman.oqsengine.sdk.util.ConditionPrinter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QueryOptimisationTest {

    /** Breaks when optimising an OR, constant or related-column query changes the rows it answers. */
    @Test
    void optimisedQueriesKeepTheirAnswers() {
        EntityFacade facade = bean(EntityFacade.class);
        String tag = tag();
        // Only xa gets an order, linked through customer.id, so a filter on _customer.name can
        // match just that customer's order.
        Long xa = join(facade.create(CUSTOMER, body("name", "xa", "tag", tag), new HashMap<>())).get();
        join(facade.create(CUSTOMER, body("name", "xb", "tag", tag), new HashMap<>()));
        join(facade.create(CUSTOMER, body("name", "xc", "tag", tag), new HashMap<>()));
        join(facade.create(ORDER, body("tag", tag, "customer.id", xa), new HashMap<>()));

        // Each OR branch repeats the tag equality, a term common to both branches. The answer must
        // still be exactly xa and xb.
        ExpQuery or = new ExpQuery().filters(or(and(eq("tag", tag), eq("name", "xa")), and(eq("tag", tag), eq("name", "xb"))));
        assertEquals(set("xa", "xb"), names(CUSTOMER, or));
        // Sorted by name descending, xb comes before xa. range(1, 1) is the first page of one row
        // and returns only xb, which shows sorting happens before paging.
        assertEquals(set("xb"), names(CUSTOMER, or.sort(ExpSort.init().withSort("name", "desc")).range(1, 1)));
        // The always-false OR branch must drop out and leave only the name check, so just xc
        // matches.
        assertEquals(set("xc"), names(CUSTOMER, new ExpQuery().filters(eq("tag", tag))
            .filters(or(ExpCondition.alwaysFalse(), eq("name", "xc")))));
        // An always-false filter ANDed with the tag must answer no rows rather than every tagged
        // row.
        assertEquals(set(), names(CUSTOMER, new ExpQuery().filters(eq("tag", tag)).filters(ExpCondition.alwaysFalse())));
        // The related column _customer.name filters orders through their customer, and only one
        // order was made for xa.
        assertEquals(1, join(facade.query(ORDER, new ExpQuery().filters(eq("tag", tag)).filters(eq("_customer.name", "xa")),
            new HashMap<>())).get().getRows().size());
    }

    /** Breaks when an OR tree that names a related column cannot be read by the Calcite optimizer. */
    @Test
    void orTreeOnRelatedColumnSelectsEitherSide() {
        EntityFacade facade = bean(EntityFacade.class);
        String tag = tag();
        Long ya = join(facade.create(CUSTOMER, body("name", "ya", "tag", tag), new HashMap<>())).get();
        Long yb = join(facade.create(CUSTOMER, body("name", "yb", "tag", tag), new HashMap<>())).get();
        // Of the three orders, yaOrder matches through its customer's name and largeOrder through
        // amount 500 > 300. The third, amount 5 on yb, matches neither branch.
        Long yaOrder = join(facade.create(ORDER, body("tag", tag, "amount", "10", "customer.id", ya), new HashMap<>())).get();
        Long largeOrder = join(facade.create(ORDER, body("tag", tag, "amount", "500", "customer.id", yb), new HashMap<>())).get();
        join(facade.create(ORDER, body("tag", tag, "amount", "5", "customer.id", yb), new HashMap<>()));
        ExpQuery query = new ExpQuery().filters(eq("tag", tag)).filters(or(eq("_customer.name", "ya"),
            ExpCondition.call(ExpOperator.GREATER_THAN, ExpField.field("amount"), ExpValue.from("300"))));
        // Compared by id, so the test checks which orders come back and not only how many.
        assertEquals(set(yaOrder, largeOrder), join(facade.query(ORDER, query, new HashMap<>())).get().getRows().stream()
            .map(x -> x.getId()).collect(Collectors.toSet()));
    }

    /** Breaks when the Calcite rewrite stops extracting common terms or folding equalities into IN, or touches trees without OR. */
    @Test
    void calciteRewritesOnlyOrTrees() {
        CalciteConditionOptimizer optimizer = bean(CalciteConditionOptimizer.class);
        ExpContext context = new ExpContext().withContext(new HashMap<>())
            .setSchema(bean(EntityFacade.class).getReader(CUSTOMER, new HashMap<>()));
        // Both branches share name = 1, which is pulled out, while the differing tag values merge
        // into IN ('2', '3'). contains is used because the printed WHERE goes on after the
        // trailing AND.
        String common = sql(CUSTOMER, optimizer.transform(context, new ExpQuery().filters(
            or(and(eq("name", "1"), eq("tag", "2")), and(eq("name", "1"), eq("tag", "3"))))));
        assertTrue(common.contains("WHERE \"name\" IN ('1') AND \"tag\" IN ('2', '3') AND"), common);
        // Equalities on one column across OR branches fold into one IN per column, in branch
        // order: name IN ('a', 'b') OR tag IN ('c').
        assertTrue(sql(CUSTOMER, optimizer.transform(context, new ExpQuery().filters(or(eq("name", "a"), eq("name", "b"), eq("tag", "c")))))
            .endsWith("WHERE \"name\" IN ('a', 'b') OR \"tag\" IN ('c')"));
        // An equality written value-first, 'b' = name, is folded too, and b stays ahead of a.
        assertTrue(sql(CUSTOMER, optimizer.transform(context, new ExpQuery().filters(or(ExpCondition.call(ExpOperator.EQUALS,
            Arrays.asList(ExpValue.literal("b"), ExpField.field("name"))), eq("name", "a"))))).endsWith("WHERE \"name\" IN ('b', 'a')"));
        ExpRel plain = new ExpQuery().filters(eq("_customer.name", "a"));
        // Without OR the optimizer must hand back the very same object, checked by identity.
        assertSame(plain, optimizer.transform(context, plain));
    }

    /** Breaks when the printed SQL loses the parent columns, pages from 0 or sorts after paging. */
    @Test
    void printerRendersTheQueryAsSql() {
        // range(2, 10) is page 2 of 10 rows, so the offset is (2 - 1) * 10 = 10. GE_LT prints as
        // >= and <, and ORDER BY precedes OFFSET. The VIP class reads from its own vipcustomer
        // table.
        ExpQuery query = new ExpQuery().filters(ExpCondition.call(ExpOperator.GREATER_EQ_AND_LESS_THAN, ExpField.field("name"),
            ExpValue.from(Arrays.asList("1", "5")))).sort(ExpSort.init().withSort("name", "desc")).range(2, 10);
        assertEquals("SELECT * FROM \"oqs\".\"vipcustomer\" WHERE \"name\" >= '1' AND \"name\" < '5' ORDER BY \"name\" DESC"
            + " OFFSET 10 ROWS FETCH NEXT 10 ROWS ONLY", sql(VIP, query));
        // A filter on a column the class does not have prints an empty string instead of SQL.
        assertEquals("", sql(CUSTOMER, new ExpQuery().filters(eq("nosuch", "1"))));
    }

    /** Breaks when constant branches are no longer folded out of AND/OR groups. */
    @Test
    void emptyConditionsAreFolded() {
        EmptyConditionRemover remover = bean(EmptyConditionRemover.class);
        ExpCondition a = eq("name", "a");
        // A null context is passed, so these folds must work without a schema. The two filters end
        // under one AND root. In the OR, the false branch goes and the true is removed from the
        // inner AND, leaving that AND holding only a; range index 2 survives.
        ExpRel folded = remover.transform(null, new ExpQuery().filters(a).range(2, 5)
            .filters(or(ExpCondition.alwaysFalse(), and(ExpCondition.alwaysTrue(), a))));
        assertEquals(2, folded.getRange().getIndex());
        ExpCondition root = (ExpCondition) folded.getFilters().get(0);
        assertEquals(ExpOperator.AND, root.getOperator());
        ExpCondition rest = (ExpCondition) root.getExpNodes().get(1);
        assertEquals(ExpOperator.OR, rest.getOperator());
        assertEquals(Arrays.asList(a), ((ExpCondition) rest.getExpNodes().get(0)).getExpNodes());

        // An AND with a false member collapses to always-false, even beside the separate filter a.
        assertTrue(only(remover.transform(null, new ExpQuery().filters(a).filters(and(a, ExpCondition.alwaysFalse())))).isAlwaysFalse());
        // An OR whose branches are all false is itself false.
        assertTrue(only(remover.transform(null, new ExpQuery().filters(or(ExpCondition.alwaysFalse(), ExpCondition.alwaysFalse()))))
            .isAlwaysFalse());
        // An OR with a true branch collapses to always-true.
        assertTrue(only(remover.transform(null, new ExpQuery().filters(or(a, ExpCondition.alwaysTrue())))).isAlwaysTrue());
    }

    /**
     * Casts the first filter to a condition; the callers expect a folded constant there.
     */
    private static ExpCondition only(ExpRel rel) {
        return (ExpCondition) rel.getFilters().get(0);
    }

    private static String sql(IEntityClass entityClass, ExpRel rel) {
        return bean(ConditionPrinter.class).sql(entityClass, rel);
    }

    /**
     * Runs the query through the facade and returns the name values as a set, so duplicates and
     * order are ignored.
     */
    private static Set<Object> names(IEntityClass entityClass, ExpRel rel) {
        return join(bean(EntityFacade.class).query(entityClass, rel, new HashMap<>())).get().getRows().stream()
            .map(x -> x.get("name").get()).collect(Collectors.toSet());
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static ExpCondition eq(String field, Object value) {
        return ExpCondition.call(ExpOperator.EQUALS, ExpField.field(field), ExpValue.from(value));
    }

    private static ExpCondition and(ExpNode... nodes) {
        return ExpCondition.call(ExpOperator.AND, Arrays.asList(nodes));
    }

    private static ExpCondition or(ExpNode... nodes) {
        return ExpCondition.call(ExpOperator.OR, Arrays.asList(nodes));
    }
}
