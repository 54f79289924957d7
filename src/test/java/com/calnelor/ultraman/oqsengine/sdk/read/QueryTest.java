/*
 * Covers queries by condition across the facade, the query provider, the entity service,
 * RelTreeHelper and LazyFetchIterator. Each test writes its own rows under a fresh tag and filters
 * on it, so rows from other tests do not change the counts. The small helpers turn an operator and
 * values into an ExpCondition and turn the rows of a result into the string values of one field,
 * so a test can compare whole ordered lists.
 */
package com.calnelor.ultraman.oqsengine.sdk.read;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.SelectByCondition;
import com.calnelor.ultraman.oqsengine.sdk.compatibilty.CompatibilityLine;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsQueryProvider;
import com.calnelor.ultraman.oqsengine.sdk.facade.option.QueryOption;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.utils.RelTreeHelper;
import com.calnelor.ultraman.oqsengine.sdk.util.iterator.LazyFetchIterator;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Query by condition and the rules it rests on.
 */
class QueryTest {

    private final EntityFacadeImpl facade = bean(EntityFacadeImpl.class);

    private final Map<String, Object> ctx = new HashMap<>();

    /**
     * Returns the new id; get throws if the create came back as a Left.
     */
    private long create(IEntityClass entityClass, Object... keyValues) {
        return join(facade.create(entityClass, body(keyValues), ctx)).get();
    }

    /**
     * All values go into one ExpValue list, so operators that take two bounds or a set, such as IN
     * or the range operators, receive both values from one call.
     */
    static ExpCondition cond(ExpOperator op, String field, Object... values) {
        return ExpCondition.call(op, ExpField.field(field), ExpValue.from(Arrays.asList(values)));
    }

    private DataCollection<Record> query(IEntityClass entityClass, ExpQuery rel) {
        return join(facade.query(entityClass, rel, ctx)).get();
    }

    /**
     * A field missing from a row maps to the string "null", because orElse(null) is passed to
     * String.valueOf.
     */
    private static List<String> values(DataCollection<Record> result, String name) {
        return result.getRows().stream().map(x -> String.valueOf(x.get(name).orElse(null))).collect(Collectors.toList());
    }

    private static List<ExpNode> fields(String... names) {
        return Arrays.stream(names).map(ExpField::field).collect(Collectors.toList());
    }

    /** Breaks when filters, sort, 1-based pages, projections, the "_customer.name" left join or count fail. */
    @Test
    void filtersSortsPagesAndJoinsTheRelatedCustomer() {
        // Three orders carry tag t, and the fourth (amount 40) gets a fresh tag, so the filter
        // must exclude it.
        String t = tag();
        long ann = create(CUSTOMER, "name", "ann", "tag", t);
        long bob = create(CUSTOMER, "name", "bob", "tag", t);
        create(ORDER, "tag", t, "amount", "10", "customer.id", ann);
        create(ORDER, "tag", t, "amount", "30", "customer.id", bob);
        create(ORDER, "tag", t, "amount", "20", "customer.id", ann);
        create(ORDER, "tag", tag(), "amount", "40", "customer.id", ann);

        // Sorting by amount descending gives 30, 20, 10. The projection pulls each order's
        // customer name through customer.id into the "_customer.name" column.
        ExpQuery rel = new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t))
            .sort(ExpSort.init().withSort("amount", "desc")).project(fields("amount", "_customer.name"));
        // range(1, 2) is page 1 with size 2, so it holds 30 and 20. getRowNum reports the total
        // match count of 3, not the page length.
        DataCollection<Record> first = query(ORDER, rel.range(1, 2));
        assertEquals(3, first.getRowNum());
        assertEquals(Arrays.asList("30", "20"), values(first, "amount"));
        assertEquals(Arrays.asList("bob", "ann"), values(first, "_customer.name"));
        // Page 2 with size 2 holds only the third match, amount 10, which belongs to ann.
        DataCollection<Record> second = query(ORDER, rel.range(2, 2));
        assertEquals(Arrays.asList("10"), values(second, "amount"));
        assertEquals(Arrays.asList("ann"), values(second, "_customer.name"));
        // count uses the filters but not the page, so it gives 3.
        assertEquals(3, (int) join(facade.count(ORDER, rel, ctx)));
        // rel still holds the range(2, 2) set above, so this query without a new range returns the
        // second page again.
        assertEquals(Arrays.asList("10"), values(query(ORDER, rel), "amount"));
    }

    /** Breaks when a query holding OR (sent as a tree request) or its page goes wrong. */
    @Test
    void orTreeGoesThroughTheTreeRequest() {
        String t = tag();
        create(CUSTOMER, "name", "x", "tag", t, "vip", false);
        create(CUSTOMER, "name", "y", "tag", t, "vip", true);
        create(CUSTOMER, "name", "z", "tag", t, "vip", false);
        // The filter is tag=t AND (name=x OR vip=true). x matches by name and y by vip; z matches
        // neither.
        ExpQuery rel = new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t))
            .filters(ExpCondition.call(ExpOperator.OR, Arrays.asList(
                cond(ExpOperator.EQUALS, "name", "x"), cond(ExpOperator.EQUALS, "vip", "true"))))
            .sort(ExpSort.init().withSort("name", "asc"));
        DataCollection<Record> all = query(CUSTOMER, rel.range(1, 10));
        assertEquals(Arrays.asList("x", "y"), values(all, "name"));
        assertEquals(2, all.getRowNum());
        // Page 2 with size 1, sorted by name, leaves only "y".
        assertEquals(Arrays.asList("y"), values(query(CUSTOMER, rel.range(2, 1)), "name"));
    }

    /** Breaks when an operator maps to the wrong wire operator or like loses its contains/pattern forms. */
    @Test
    void everyOperatorMapsThroughTheEngine() {
        // Five LINE rows with qty 1 to 5. Each tag is t plus "-qty", so a LIKE on t matches all
        // five and a pattern can pick out one of them.
        String t = tag();
        for (int qty = 1; qty <= 5; qty++) {
            create(LINE, "qty", qty, "tag", t + "-" + qty);
        }
        Map<ExpCondition, List<String>> expected = new HashMap<>();
        expected.put(cond(ExpOperator.EQUALS, "qty", 3), Arrays.asList("3"));
        expected.put(cond(ExpOperator.NOT_EQUALS, "qty", 3), Arrays.asList("1", "2", "4", "5"));
        expected.put(cond(ExpOperator.GREATER_THAN, "qty", 3), Arrays.asList("4", "5"));
        expected.put(cond(ExpOperator.GREATER_EQUALS, "qty", 3), Arrays.asList("3", "4", "5"));
        expected.put(cond(ExpOperator.LESS_THAN, "qty", 3), Arrays.asList("1", "2"));
        expected.put(cond(ExpOperator.LESS_EQUALS, "qty", 3), Arrays.asList("1", "2", "3"));
        expected.put(cond(ExpOperator.IN, "qty", 2, 4), Arrays.asList("2", "4"));
        expected.put(cond(ExpOperator.NOT_IN, "qty", 2, 4), Arrays.asList("1", "3", "5"));
        // With bounds 2 and 4, the four range operators differ only in whether each end is
        // included. For example, GREATER_THAN_AND_LESS_EQ gives 3 and 4.
        expected.put(cond(ExpOperator.GREATER_EQ_AND_LESS_EQ, "qty", 2, 4), Arrays.asList("2", "3", "4"));
        expected.put(cond(ExpOperator.GREATER_THAN_AND_LESS_EQ, "qty", 2, 4), Arrays.asList("3", "4"));
        expected.put(cond(ExpOperator.GREATER_THAN_AND_LESS_THAN, "qty", 2, 4), Arrays.asList("3"));
        expected.put(cond(ExpOperator.GREATER_EQ_AND_LESS_THAN, "qty", 2, 4), Arrays.asList("2", "3"));
        expected.put(cond(ExpOperator.LIKE, "tag", "%" + t + "-4"), Arrays.asList("4"));
        // Each condition runs together with the LIKE scope on t and is sorted by qty ascending.
        // The operator name is the failure message, which tells which mapping broke.
        expected.forEach((condition, qtys) -> {
            ExpQuery rel = new ExpQuery().filters(cond(ExpOperator.LIKE, "tag", t)).filters(condition)
                .sort(ExpSort.init().withSort("qty", "asc"));
            assertEquals(qtys, values(query(LINE, rel), "qty"), condition.getOperator().name());
        });
    }

    /** Breaks when an unknown field does not empty the query (skipNoneExists false) or is not dropped (true). */
    @Test
    void unknownFieldEmptiesTheQueryOrIsDropped() {
        String t = tag();
        create(LINE, "qty", 1, "tag", t);
        // "nosuch" is not a field of LINE.
        ExpQuery rel = new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t)).filters(cond(ExpOperator.EQUALS, "nosuch", 1));
        ExpContext context = new ExpContext().withContext(ctx).setSchema(facade.getReader(LINE, ctx));
        CompatibilityLine line = new CompatibilityLine();
        // With skipNoneExists false, the unknown field makes the whole conversion return null,
        // meaning the query cannot run.
        assertNull(RelTreeHelper.relToCondition(rel, context, line, false, facade.getEntityClassEngine(), ""));
        // With true, the unknown condition is dropped and only the tag condition reaches the
        // engine.
        SelectByCondition kept = RelTreeHelper.relToCondition(rel, context, line, true, facade.getEntityClassEngine(), "");
        assertEquals(Arrays.asList("tag"), kept.getConditions().getFieldsList().stream().map(x -> x.getCode()).collect(Collectors.toList()));
        // The facade's own query drops the unknown field too, so the one tagged row is still
        // found.
        assertEquals(1, query(LINE, rel).getRowNum());
    }

    /** Breaks when count or either form of queryIterate does not go past the first page of 1000. */
    @Test
    void countAndIterateAcrossPages() {
        String t = tag();
        // 1001 rows is one more than a page of 1000, so counting and iterating must go past the
        // first page.
        List<Map<String, Object>> bodies = IntStream.range(0, 1001).mapToObj(i -> body("qty", (long) i, "tag", t)).collect(Collectors.toList());
        join(facade.createMulti(LINE, bodies, ctx));
        assertEquals(1001, (int) join(facade.count(LINE, new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t)), ctx)));

        // The first form is given the query and a page size of 1000 and does its own paging.
        // distinct().count() being 1001 shows that every id came back at least once.
        Iterable<Long> legacy = facade.queryIterate(LINE, new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t)).range(1, 1000),
            Record::getId, true, ctx);
        assertEquals(1001, StreamSupport.stream(legacy.spliterator(), false).distinct().count());
        // The keyset form builds each next query from the last record: id greater than
        // last.getId(), sorted by id ascending. Each page then starts right after the last id
        // seen.
        Iterable<Long> keyset = facade.queryIterate(LINE, new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t))
                .sort(ExpSort.init().withSort("id", "asc")).range(1, 1000),
            (rel, last) -> new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t)).filters(cond(ExpOperator.GREATER_THAN, "id", last.getId()))
                .sort(ExpSort.init().withSort("id", "asc")).range(1, 1000), Record::getId, ctx);
        assertEquals(1001, StreamSupport.stream(keyset.spliterator(), false).distinct().count());
    }

    /** Breaks when LazyFetchIterator fetches past the last page or stops early. */
    @Test
    void lazyFetchStopsOnTheLastPage() {
        List<Integer> asked = new ArrayList<>();
        // Pages 0 and 1 return 3 items, page 2 returns none, and page 3 must never be asked for.
        List<Integer> sizes = Arrays.asList(3, 3, 0, 3);
        // The arguments are the start page 0, the fetch, the next page from the current one, a
        // check that allows a fetch, a check that marks the last page (fewer than 3 rows) and a
        // mapping of each item times 10. Trace: page 0 gives three 0s, page 1 gives three 10s, and
        // page 2 is empty and therefore last.
        Iterable<Integer> items = () -> new LazyFetchIterator<Integer, Integer, Integer>(0, page -> {
            asked.add(page);
            return Collections.nCopies(sizes.get(page), page);
        }, (page, last) -> page + 1, page -> true, rows -> rows.size() < 3, x -> x * 10);
        assertEquals(Arrays.asList(0, 0, 0, 10, 10, 10), StreamSupport.stream(items.spliterator(), false).collect(Collectors.toList()));
        assertEquals(Arrays.asList(0, 1, 2), asked);
        asked.clear();
        // page < 1 allows only page 0. After its three full rows the iterator stops without
        // fetching page 1, even though page 0 did not look like a last page.
        Iterable<Integer> limited = () -> new LazyFetchIterator<Integer, Integer, Integer>(0, page -> {
            asked.add(page);
            return Collections.nCopies(sizes.get(page), page);
        }, (page, last) -> page + 1, page -> page < 1, rows -> rows.size() < 3, x -> x);
        assertEquals(3, StreamSupport.stream(limited.spliterator(), false).count());
        assertEquals(Arrays.asList(0), asked);
    }

    /** Breaks when the provider's boxing (UNBOX), its _entityClassId or batchQuery's id order go wrong. */
    @Test
    void queryProviderBoxesOrUnboxesAndBatchQueryFollowsTheIds() {
        OqsQueryProvider provider = bean(OqsQueryProvider.class);
        String t = tag();
        long ann = create(CUSTOMER, "name", "ann", "tag", t);
        long vip = create(VIP, "name", "vic", "tag", t, "discount", "0.2");
        ExpQuery rel = new ExpQuery().filters(cond(ExpOperator.EQUALS, "tag", t)).sort(ExpSort.init().withSort("name", "asc"));
        // The default form returns a map holding totalCount and the rows under "row".
        Map<?, ?> boxed = (Map<?, ?>) provider.query(CUSTOMER, rel);
        assertEquals(2, boxed.get("totalCount"));
        // UNBOX returns the row list itself, equal to the boxed map's "row".
        List<?> unboxed = (List<?>) provider.query(CUSTOMER, rel, QueryOption.UNBOX);
        assertEquals(boxed.get("row"), unboxed);
        // Sorted by name, ann (a CUSTOMER row) comes before vic (a VIP row). _entityClassId
        // reports each row's own class, 100 and 110, even though the query went through CUSTOMER.
        assertEquals(Arrays.asList(100L, 110L), unboxed.stream().map(x -> ((Map<?, ?>) x).get("_entityClassId")).collect(Collectors.toList()));

        // The results follow the order of the given ids, with null in place of the unknown id in
        // the middle.
        List<Object> batch = join(provider.batchQuery(CUSTOMER, Arrays.asList(String.valueOf(vip), "987654321", String.valueOf(ann))));
        assertEquals("vic", ((Map<?, ?>) batch.get(0)).get("name"));
        assertNull(batch.get(1));
        assertEquals(ann, ((Map<?, ?>) batch.get(2)).get("id"));
    }

    /** Breaks when the service's ConditionQueryRequest queries (conditions, sort, page, ids, count) fail. */
    @Test
    void entityServiceQueriesByConditionRequest() {
        EntityServiceImpl service = bean(EntityServiceImpl.class);
        String t = tag();
        long two = create(LINE, "qty", 2, "tag", t);
        create(LINE, "qty", 1, "tag", t);
        create(LINE, "qty", 3, "tag", t);
        ConditionQueryRequest request = new ConditionQueryRequest();
        // "eq" on the tag and "ge" 2 on qty match rows 2 and 3. Sorted descending with page 1 and
        // size 1, that gives the total 2 and the single row 3.
        request.setConditions(Arrays.asList(new ConditionQueryRequest.Condition("tag", "eq", Arrays.asList(t)),
            new ConditionQueryRequest.Condition("qty", "ge", Arrays.asList("2"))));
        request.setSorts(Arrays.asList(new ConditionQueryRequest.Sort("qty", "desc")));
        request.setPageNo(1);
        request.setPageSize(1);
        Tuple2<Integer, List<Map<String, Object>>> page = service.findByCondition(LINE, request).get();
        assertEquals(2, (int) page._1());
        assertEquals("3", String.valueOf(page._2().get(0).get("qty")));
        // Limiting the same request to the id of row 2 leaves one match, which is that row.
        Tuple2<Integer, List<Map<String, Object>>> byIds = service.findByConditionWithIds(LINE, Arrays.asList(two), request).get();
        assertEquals(two, byIds._2().get(0).get("id"));
        assertEquals(1, (int) byIds._1());
        // With a null request, only the id list selects rows; _2 holds the records.
        assertEquals(new HashSet<>(Arrays.asList(two)), service.findRecordsByCondition(LINE, Arrays.asList(two), null).get()._2()
            .stream().map(Record::getId).collect(Collectors.toSet()));
        // count applies the conditions but not the page size, so it gives 2.
        assertEquals(2, (int) service.count(LINE, request));
    }
}
