/*
 * Checks the SDK's write rules against beans from a running Spring context, writing through
 * facade() and the mutation provider and reading back with count and find. Rows are marked with a
 * tag value so each test can count only its own rows. Each test drives one rule end to end: batch
 * atomicity, cascade rollback, replace validation, empty conditions, missing records, update
 * events and conflict retry.
 */
package com.calnelor.ultraman.oqsengine.sdk.write;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.context;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static com.calnelor.ultraman.oqsengine.sdk.write.WriteJobsTest.count;
import static com.calnelor.ultraman.oqsengine.sdk.write.WriteJobsTest.ctx;
import static com.calnelor.ultraman.oqsengine.sdk.write.WriteJobsTest.facade;
import static com.calnelor.ultraman.oqsengine.sdk.write.WriteJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.ultraman.oqsengine.sdk.event.EntityUpdated;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsMutationProvider;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus.OriginStatus;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.PayloadApplicationEvent;

class WriteRulesTest {

    /** Fails when a failing later window of createMulti leaves the earlier windows stored (one transaction). */
    @Test
    void batchCreateIsOneTransaction() {
        String tag = tag();
        // Indices 0 to 999 get a name and the tag; index 1000 gets only the tag, so the one body
        // without a name comes after 1000 good ones.
        List<Map<String, Object>> bodies = IntStream.range(0, 1001)
            .mapToObj(i -> i < 1000 ? body("name", "n", "tag", tag) : body("tag", tag)).collect(Collectors.toList());
        // createMulti answers with an Either; a Left means the whole call failed.
        assertTrue(join(facade().createMulti(CUSTOMER, bodies, ctx())).isLeft());
        // The same bodies sent straight to batchCreate must throw rather than return a partial
        // result.
        assertThrows(RuntimeException.class, () -> bean(OqsMutationProvider.class).batchCreate(CUSTOMER, bodies, ctx()));
        // Zero after both attempts shows that neither path kept any of the 1000 good rows.
        assertEquals(0, count(CUSTOMER, tag));
    }

    /** Fails when a cascade delete does not run its main delete in the caller's transaction, so a rollback leaves the parent deleted. */
    @Test
    void cascadeDeleteRollsBackWithTheCaller() {
        String tag = tag();
        // The Right value of the create is the new order's id.
        long order = join(facade().create(ORDER, body("tag", tag), ctx())).get();
        // Both lines point at the order through their lines.id value, so the cascade has two
        // children to delete.
        join(facade().createMulti(LINE, Collections.nCopies(2, body("lines.id", order, "tag", tag)), ctx()));
        Map<String, Object> cascade = ctx();
        // The relations entry asks the delete to cascade over the lines relation.
        cascade.put("relations", "lines");
        // REQUIRED makes the delete join this transaction; the callback then throws, so the
        // transaction must roll back and the exception reaches assertThrows.
        assertThrows(IllegalStateException.class, () -> bean(OqsTransactionManager.class).transactionExecution(
            Propagation.REQUIRED, -1, "", null, null, () -> {
                bean(OqsMutationProvider.class).delete(ORDER, order, cascade);
                throw new IllegalStateException("roll back");
            }));
        // One order and two lines still counted means the main delete and the cascade were both
        // undone.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(count(ORDER, tag), count(LINE, tag)));
    }

    /** Fails when replaceMulti skips the replace rules (a missing required field), or a condition that matches nothing reaches the engine. */
    @Test
    void replaceRulesAndEmptyConditions() {
        // The record starts with name "a", which the failed replace must leave alone.
        long id = join(facade().create(CUSTOMER, body("name", "a", "tag", tag()), ctx())).get();
        // The replace body has no name, so replaceMulti itself must throw; there is no join here.
        assertThrows(RuntimeException.class, () -> facade().replaceMulti(CUSTOMER, Collections.singletonList(body("id", id, "tag", "t")), ctx()));
        assertEquals("a", find(CUSTOMER, id).get("name"));
        // A filter that can never match, so both calls below must report 0 rows.
        ExpQuery none = new ExpQuery().filters(ExpCondition.alwaysFalse());
        assertEquals(Either.right(0), join(facade().updateByCondition(CUSTOMER, none, body("name", "x"), ctx())));
        assertEquals(Either.right(0), join(facade().replaceByCondition(CUSTOMER, none, body("name", "x"), ctx())));
    }

    /** Fails when a missing record is not reported as NOT_FOUND, or the mutation provider does not answer "0" for it. */
    @Test
    void missingRecord() {
        // Long.MAX_VALUE / 3 is 3074457345618258602, an id the test expects no record to have.
        long missing = Long.MAX_VALUE / 3;
        assertEquals(OriginStatus.NOT_FOUND, join(facade().deleteOne(CUSTOMER, missing, ctx())).getLeft().getOriginCause());
        // The provider reports the number of affected rows as a string, "0" here.
        assertEquals("0", bean(OqsMutationProvider.class).delete(CUSTOMER, missing, ctx()));
        assertEquals("0", bean(OqsMutationProvider.class).update(CUSTOMER, missing, body("name", "x"), ctx()));
    }

    /** Fails when the update event's new data loses an immutable system field (tenant_id) emptied by the update, or keeps another emptied field. */
    @Test
    void updateEventKeepsImmutableFields() {
        // A thread-safe list, since the listener may be called on a thread other than the test's.
        List<EntityUpdated> events = new CopyOnWriteArrayList<>();
        long id = join(facade().create(CUSTOMER, body("name", "a", "tenant_id", "t1", "tag", "x"), ctx())).get();
        // The listener is added after the create so only later events count; it unwraps
        // PayloadApplicationEvent and keeps only EntityUpdated events for this id.
        context().addApplicationListener((ApplicationListener<ApplicationEvent>) e -> {
            Object payload = e instanceof PayloadApplicationEvent ? ((PayloadApplicationEvent<?>) e).getPayload() : null;
            if (payload instanceof EntityUpdated && id == ((EntityUpdated) payload).getId()) {
                events.add((EntityUpdated) payload);
            }
        });
        // Both tenant_id and tag are set to empty strings in the same update.
        join(facade().updateById(CUSTOMER, id, body("tenant_id", "", "tag", ""), ctx()));
        // Exactly one update event must be published for the record.
        assertEquals(1, events.size());
        assertEquals("t1", events.get(0).getNewData().get("tenant_id"));
        assertNull(events.get(0).getNewData().get("tag"));
    }

    /** Fails when the CAS retry retries a Left other than CONFLICT, or does not stop after the configured attempts. */
    @Test
    void retryOnlyOnConflict() {
        EntityService service = bean(EntityService.class);
        AtomicInteger attempts = new AtomicInteger();
        // A Left that is not a conflict must come back as it is after a single attempt.
        assertEquals(Either.left("NOT_FOUND"), service.retryExecute("write-not-found", () -> {
            attempts.incrementAndGet();
            return Either.left("NOT_FOUND");
        }));
        // getAndSet(0) checks the first count and resets the counter for the conflict case.
        assertEquals(1, attempts.getAndSet(0));
        // A Left of "conflict" is retried; after the last attempt the Left itself is returned.
        assertEquals(Either.left("conflict"), service.retryExecute("write-conflict", () -> {
            attempts.incrementAndGet();
            return Either.left("conflict");
        }));
        // Ten calls in all, which is the attempt limit this test expects from the configuration.
        assertEquals(10, attempts.get());
    }
}
