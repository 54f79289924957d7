/*
 * Exercises the SDK's write paths end to end through the shared test beans: the asynchronous
 * EntityFacadeImpl, the string-returning OqsMutationProvider and EntityService. Each test writes
 * rows under a tag from tag(), then checks them by reading them back with findOneById or by
 * counting by tag. The expected counts therefore hold only if no other rows share that tag. Facade
 * results are futures resolved with join, and their Either values are unwrapped with get or
 * getLeft.
 */
package com.calnelor.ultraman.oqsengine.sdk.write;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsMutationProvider;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus.OriginStatus;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import io.vavr.Tuple;
import io.vavr.control.Either;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class WriteJobsTest {

    static EntityFacadeImpl facade() {
        return bean(EntityFacadeImpl.class);
    }

    static Map<String, Object> ctx() {
        return new HashMap<>();
    }

    /**
     * Reads one row as a map, or an empty map when the lookup is not Right, so a missing row reads
     * every field as null.
     */
    static Map<String, Object> find(IEntityClass ec, long id) {
        return join(facade().findOneById(ec, id, ctx())).map(r -> r.toMap(null)).getOrElse(Collections.emptyMap());
    }

    /**
     * Returns the named fields in the order asked, with null for any field the stored row lacks.
     */
    static List<Object> values(IEntityClass ec, long id, String... names) {
        Map<String, Object> stored = find(ec, id);
        return Arrays.stream(names).map(stored::get).collect(Collectors.toList());
    }

    static int count(IEntityClass ec, String tag) {
        return join(facade().count(ec, ExpFactory.createFrom(Tuple.of("tag", tag)), ctx()));
    }

    /** Fails when create through the facade, the mutation provider or the legacy service does not store the entity. */
    @Test
    void createOne() {
        String tag = tag();
        // vip and level must read back exactly as sent: true and the string 1.
        long a = join(facade().create(CUSTOMER, body("name", "a", "tag", tag, "vip", true, "level", "1"), ctx())).get();
        // The provider returns the new id as a string.
        long b = Long.parseLong(bean(OqsMutationProvider.class).create(CUSTOMER, body("name", "b", "tag", tag), ctx()));
        long c = bean(EntityService.class).create(CUSTOMER, body("name", "c", "tag", tag)).get();
        assertEquals(Arrays.asList("a", true, "1"), values(CUSTOMER, a, "name", "vip", "level"));
        assertEquals("b", find(CUSTOMER, b).get("name"));
        assertEquals("c", find(CUSTOMER, c).get("name"));
        // One row for each of the three create paths.
        assertEquals(3, count(CUSTOMER, tag));
    }

    /** Fails when createMulti (list or stream, across a window of 1000) or batchCreate loses rows or miscounts them. */
    @Test
    void batchCreate() {
        String tag = tag();
        // Two bodies as a list, then 1001 as a stream, which crosses the 1000-body window.
        assertEquals(2, (int) join(facade().createMulti(LINE,
            Arrays.asList(body("qty", 1L, "tag", tag), body("qty", 2L, "tag", tag)), ctx())).get());
        assertEquals(1001, (int) join(facade().createMulti(LINE,
            IntStream.range(0, 1001).mapToObj(i -> body("qty", (long) i, "tag", tag)), ctx())).get());
        assertEquals("3", bean(OqsMutationProvider.class).batchCreate(LINE, Collections.nCopies(3, body("tag", tag)), ctx()));
        // 2 + 1001 + 3 = 1006 rows under this tag.
        assertEquals(1006, count(LINE, tag));
    }

    /** Fails when update/replace by id ignores the version, stops clearing or keeping fields, or the CAS retry does not retry a CONFLICT. */
    @Test
    void updateAndReplaceById() {
        String tag = tag();
        // The new row is expected at version 1, and each later successful write moves it up by
        // one.
        long id = join(facade().create(CUSTOMER, body("name", "a", "tag", tag, "vip", true), ctx())).get();
        assertEquals(1, (int) join(facade().updateById(CUSTOMER, id, body("name", "b"), 1, ctx())).get());
        // Version 1 is now stale, so the same call yields CONFLICT and changes nothing.
        assertEquals(OriginStatus.CONFLICT, join(facade().updateById(CUSTOMER, id, body("name", "x"), 1, ctx())).getLeft().getOriginCause());
        // Update kept vip, which its body did not mention.
        assertEquals(Arrays.asList("b", true), values(CUSTOMER, id, "name", "vip"));
        // Replace with version 2 clears every field its body leaves out, so vip reads null.
        assertEquals(1, (int) join(facade().replaceById(CUSTOMER, id, body("name", "c", "tag", tag), 2, ctx())).get());
        assertNull(find(CUSTOMER, id).get("vip"));
        assertEquals("1", bean(OqsMutationProvider.class).update(CUSTOMER, id, body("vip", false), ctx()));
        EntityService service = bean(EntityService.class);
        assertEquals(1, (int) service.updateById(CUSTOMER, id, body("level", "2")).get());
        assertEquals(Arrays.asList("c", false, "2"), values(CUSTOMER, id, "name", "vip", "level"));
        // Replace without a version. A body of name d alone leaves level and tag null.
        assertEquals(1, (int) service.replaceById(CUSTOMER, id, body("name", "d")).get());
        assertEquals(Arrays.asList("d", null, null), values(CUSTOMER, id, "name", "level", "tag"));

        AtomicInteger attempts = new AtomicInteger();
        // Each attempt sends the next version (1, 2, 3 and so on) and maps a failure to its status
        // name, such as CONFLICT, for retryExecute to retry on.
        Either<String, Integer> retried = service.retryExecute("cas-" + tag, () -> join(facade()
            .updateById(CUSTOMER, id, body("name", "e"), attempts.incrementAndGet(), ctx())).mapLeft(x -> x.getOriginCause().name()));
        assertEquals(Either.right(1), retried);
        // The create and five successful writes leave the row at version 6, so attempts 1 to 5 hit
        // CONFLICT and the sixth succeeds.
        assertEquals(6, attempts.get());
        assertEquals("e", find(CUSTOMER, id).get("name"));
    }

    /** Fails when updateMulti, replaceMulti or batchUpdate misses rows or mixes up keeping and clearing fields. */
    @Test
    void batchUpdateAndReplace() {
        String tag = tag();
        long a = join(facade().create(CUSTOMER, body("name", "a", "tag", tag, "vip", true), ctx())).get();
        long b = join(facade().create(CUSTOMER, body("name", "b", "tag", tag, "vip", true), ctx())).get();
        // Each body names its row by id, and fields the body leaves out are kept.
        assertEquals(2, (int) join(facade().updateMulti(CUSTOMER,
            Arrays.asList(body("id", a, "name", "a2"), body("id", b, "name", "b2")), ctx())).get());
        assertEquals(Arrays.asList("a2", true), values(CUSTOMER, a, "name", "vip"));
        // replaceMulti on a alone clears vip there, while b stays as it was.
        assertEquals(1, (int) join(facade().replaceMulti(CUSTOMER,
            Collections.singletonList(body("id", a, "name", "a3", "tag", tag)), ctx())).get());
        assertEquals(Arrays.asList("a3", null), values(CUSTOMER, a, "name", "vip"));
        // batchUpdate takes the id as a string and sets only level, keeping name b2 and vip.
        assertEquals("1", bean(OqsMutationProvider.class).batchUpdate(CUSTOMER,
            Collections.singletonList(body("id", String.valueOf(b), "level", "2")), ctx()));
        assertEquals(Arrays.asList("b2", true, "2"), values(CUSTOMER, b, "name", "vip", "level"));
    }

    /** Fails when update/replace by condition touches rows outside the condition or mixes up keeping and clearing fields. */
    @Test
    void updateAndReplaceByCondition() {
        String tag = tag();
        // level is i % 2 + 1 for i = 1, 2, 3, giving 2, 1, 2, so the level-2 condition matches the
        // first and third rows.
        long[] ids = IntStream.range(1, 4).mapToLong(i -> join(facade().create(CUSTOMER,
            body("name", "n" + i, "tag", tag, "vip", true, "level", String.valueOf(i % 2 + 1)), ctx())).get()).toArray();
        // The tag filter combined with level 2 must update exactly 2 rows.
        assertEquals(2, (int) join(facade().updateByCondition(CUSTOMER, ExpFactory.createFrom(Tuple.of("tag", tag))
            .filters(ExpCondition.call(ExpOperator.EQUALS, ExpField.field("level"), ExpValue.from("2"))), body("name", "u"), ctx())).get());
        assertEquals(Arrays.asList("u", "n2", "u"), Arrays.stream(ids).mapToObj(id -> find(CUSTOMER, id).get("name")).collect(Collectors.toList()));
        // Update by condition keeps vip on the matched rows.
        assertEquals(true, find(CUSTOMER, ids[0]).get("vip"));
        // Replace by condition on the middle id clears its vip and level, and must leave the third
        // row's vip untouched.
        assertEquals(1, (int) join(facade().replaceByCondition(CUSTOMER, ExpFactory.createFrom(Tuple.of("id", ids[1])),
            body("name", "r", "tag", tag), ctx())).get());
        assertEquals(Arrays.asList("r", null, null), values(CUSTOMER, ids[1], "name", "vip", "level"));
        assertEquals(true, find(CUSTOMER, ids[2]).get("vip"));
    }

    /** Fails when a delete (one, many, legacy) leaves rows, or the cascade over "lines" misses children or deletes others. */
    @Test
    void deleteAndCascade() {
        String tag = tag();
        long order = join(facade().create(ORDER, body("tag", tag), ctx())).get();
        long other = join(facade().create(ORDER, body("tag", tag), ctx())).get();
        // order gets two lines and other gets one, each linked through lines.id.
        join(facade().createMulti(LINE, Arrays.asList(body("lines.id", order, "tag", tag), body("lines.id", order, "tag", tag),
            body("lines.id", other, "tag", tag)), ctx()));
        Map<String, Object> cascade = ctx();
        cascade.put("relations", "lines");
        // Cascade delete returns "1" for the order itself and takes its two lines with it, leaving
        // other and its one line.
        assertEquals("1", bean(OqsMutationProvider.class).delete(ORDER, order, cascade));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(count(ORDER, tag), count(LINE, tag)));

        // Five unlinked lines, bringing the tag's line count to 6.
        long[] ids = IntStream.range(0, 5).mapToLong(i -> join(facade().create(LINE, body("tag", tag), ctx())).get()).toArray();
        // Deleting other without relations in the context leaves its line in place.
        assertEquals(1, (int) join(facade().deleteOne(ORDER, other, ctx())).get());
        assertEquals(1, (int) join(facade().deleteOne(LINE, ids[0], ctx())).get());
        assertEquals(1, (int) bean(EntityService.class).deleteOne(LINE, ids[1]).get());
        assertEquals(2, (int) join(facade().deleteMulti(LINE, Arrays.asList(ids[2], ids[3]), ctx())).get());
        assertEquals("1", bean(OqsMutationProvider.class).batchDelete(LINE, Collections.singletonList(ids[4]), ctx()));
        // Only other's line remains: 0 orders and 1 line.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(count(ORDER, tag), count(LINE, tag)));
        // The id removed by batchDelete is no longer found.
        assertFalse(join(facade().findOneById(LINE, ids[4], ctx())).isRight());
    }
}
