/*
 * Checks OqsTransactionManager on the shared test context: what is visible inside and outside a
 * transaction, rollback rules, propagation modes, after-transaction callbacks, the
 * @OqsTransactional annotation and EntityService.transactionalExecute. Work inside a transaction
 * goes through create, which passes the ContextService map and with it the current transaction
 * key. seenOutside reads with an empty context, so it sees only committed rows. Each test sets an
 * id inside the transaction and checks its visibility after the transaction ends.
 */
package com.calnelor.ultraman.oqsengine.sdk.transactional;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.context;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TransactionTest {

    /**
     * The context key under which the current transaction id is published; the tests use it to
     * check which transaction the context points at.
     */
    private static final String TX_KEY = ContextKeys.StringKeys.TRANSACTION_KEY.name();

    private final OqsTransactionManager tm = bean(OqsTransactionManager.class);
    private final ContextService cs = bean(ContextService.class);
    private final EntityFacade facade = bean(EntityFacade.class);

    /**
     * A bean registered in the test context, so the REQUIRES_NEW annotation on run takes effect
     * when it is called through the container.
     */
    public static class Work {
        @OqsTransactional(propagation = Propagation.REQUIRES_NEW)
        public <T> T run(Callable<T> call) throws Exception {
            return call.call();
        }
    }

    private Long create() {
        // Passing cs.getAll() sends along the transaction key of any open transaction, so the
        // write joins that transaction.
        return join(facade.create(CUSTOMER, body("name", "tx", "tag", tag()), cs.getAll())).get();
    }

    private boolean seen(Long id, Map<String, Object> context) {
        // Counts a Right result as visible; a not-found Left counts as not seen.
        return join(facade.findOneById(CUSTOMER, id, context)).isRight();
    }

    private boolean seenOutside(Long id) {
        // An empty context has no transaction key, so only committed rows can be seen.
        return seen(id, new HashMap<>());
    }

    private <T> T in(Propagation propagation, Callable<T> call) throws Exception {
        try {
            // Uses no rollbackFor and no noRollbackFor lists. Exceptions and Errors are rethrown
            // unchanged; any other Throwable is wrapped in AssertionError, so callers only need to
            // handle Exception.
            return tm.transactionExecution(propagation, -1, "", null, null, call);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    @SafeVarargs
    private static Class<? extends Throwable>[] of(Class<? extends Throwable>... types) {
        return types;
    }

    /** Breaks when transaction work leaks before commit, is lost on commit, survives a rollback, or after-callbacks run at the wrong time. */
    @Test
    void commitShowsWorkAndRollbackDropsIt() throws Exception {
        AtomicLong rolled = new AtomicLong();
        AtomicInteger ranAfterRollback = new AtomicInteger();
        IllegalStateException boom = new IllegalStateException("boom");
        // The exception thrown inside comes back as the same instance, not wrapped.
        assertSame(boom, assertThrows(IllegalStateException.class, () -> in(Propagation.REQUIRED, () -> {
            rolled.set(create());
            tm.doAfterTrans(c -> ranAfterRollback.incrementAndGet());
            throw boom;
        })));
        // After the rollback, the created row is not visible.
        assertFalse(seenOutside(rolled.get()));

        CountDownLatch after = new CountDownLatch(1);
        Long id = in(Propagation.REQUIRED, () -> {
            Long created = create();
            assertTrue(seen(created, cs.getAll()));
            // Inside the transaction, the row is seen with the transaction context but not without
            // it.
            assertFalse(seenOutside(created));
            tm.doAfterTrans(c -> after.countDown());
            // The callback has not run before commit.
            assertEquals(1, after.getCount());
            return created;
        });
        assertTrue(seenOutside(id));
        // The await allows the callback to run after commit without blocking, with up to five
        // seconds for it.
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertEquals(0, ranAfterRollback.get());
        // After commit, no transaction is current and the key is gone from the context.
        assertNull(tm.getCurrent());
        assertFalse(cs.getAll().containsKey(TX_KEY));
    }

    /** Breaks when REQUIRED does not join the open transaction or REQUIRES_NEW does not commit apart and give the outer one back. */
    @Test
    void requiredJoinsAndRequiresNewRunsApart() {
        AtomicLong joined = new AtomicLong();
        AtomicLong own = new AtomicLong();
        // The outer transaction throws at the end, so it rolls back what joined it.
        assertThrows(IllegalStateException.class, () -> in(Propagation.REQUIRED, () -> {
            long outer = tm.getCurrent().getId();
            // The nested REQUIRED reuses the outer transaction id.
            joined.set(in(Propagation.REQUIRED, () -> {
                assertEquals(outer, tm.getCurrent().getId());
                return create();
            }));
            // REQUIRES_NEW opens another id and commits on its own, so its row is visible outside
            // at once.
            own.set(in(Propagation.REQUIRES_NEW, () -> {
                assertNotEquals(outer, tm.getCurrent().getId());
                return create();
            }));
            assertTrue(seenOutside(own.get()));
            // After the inner transaction ends, the context key points at the outer transaction
            // again.
            assertEquals(String.valueOf(outer), cs.getAll().get(TX_KEY));
            assertTrue(seen(joined.get(), cs.getAll()));
            throw new IllegalStateException();
        }));
        // The outer rollback drops the joined row but not the one committed apart.
        assertFalse(seenOutside(joined.get()));
        assertTrue(seenOutside(own.get()));
    }

    /** Breaks when rollbackFor/noRollbackFor are not honoured, a failure comes back wrapped, or MANDATORY/NEVER ignore the open transaction. */
    @Test
    void rollbackRulesAndStrictPropagations() throws Exception {
        AtomicLong notListed = new AtomicLong();
        AtomicLong excluded = new AtomicLong();
        AtomicLong listed = new AtomicLong();
        IOException checked = new IOException("kept");
        // rollbackFor lists only IllegalStateException. The IOException is not listed, so the work
        // commits, and the exception is rethrown as the same instance.
        assertSame(checked, assertThrows(IOException.class, () -> tm.transactionExecution(Propagation.REQUIRED, -1, "",
            of(IllegalStateException.class), null, () -> {
                notListed.set(create());
                throw checked;
            })));
        // IllegalArgumentException matches both rollbackFor and noRollbackFor; noRollbackFor takes
        // precedence here, so the work commits.
        assertThrows(IllegalArgumentException.class, () -> tm.transactionExecution(Propagation.REQUIRED, -1, "",
            of(RuntimeException.class), of(IllegalArgumentException.class), () -> {
                excluded.set(create());
                throw new IllegalArgumentException();
            }));
        // The thrown type is listed in rollbackFor, so this work is rolled back.
        assertThrows(IllegalStateException.class, () -> tm.transactionExecution(Propagation.REQUIRED, -1, "",
            of(IllegalStateException.class), null, () -> {
                listed.set(create());
                throw new IllegalStateException();
            }));
        assertTrue(seenOutside(notListed.get()));
        assertTrue(seenOutside(excluded.get()));
        assertFalse(seenOutside(listed.get()));

        // MANDATORY with no open transaction throws; NEVER with none runs the work.
        assertThrows(TransactionalNotExistsException.class, () -> in(Propagation.MANDATORY, () -> 1));
        assertEquals(1, (int) in(Propagation.NEVER, () -> 1));
        // Inside an open transaction, MANDATORY joins it with the same id and NEVER throws.
        in(Propagation.REQUIRED, () -> {
            long outer = tm.getCurrent().getId();
            assertEquals(outer, (long) in(Propagation.MANDATORY, () -> tm.getCurrent().getId()));
            assertThrows(TransactionalExistsException.class, () -> in(Propagation.NEVER, () -> 1));
            return null;
        });
    }

    /** Breaks when @OqsTransactional methods or EntityService#transactionalExecute stop running in a transaction, or an Error inside comes back wrapped. */
    @Test
    void annotatedMethodAndTransactionalExecute() {
        // context() is shared across tests, so the bean is registered only if it is not there yet.
        AnnotationConfigApplicationContext ctx = context();
        if (!ctx.containsBean("txWork")) {
            ctx.registerBean("txWork", Work.class);
        }
        Work work = ctx.getBean("txWork", Work.class);
        AtomicLong rolled = new AtomicLong();
        Error error = new Error("inside");
        // An Error thrown inside the annotated method comes back as the same instance, and the
        // write is rolled back.
        assertSame(error, assertThrows(Error.class, () -> work.run(() -> {
            assertNotNull(tm.getCurrent());
            rolled.set(create());
            throw error;
        })));
        assertFalse(seenOutside(rolled.get()));

        EntityService service = bean(EntityService.class);
        // Commits and returns the value as a Right. Inside, the new row is not yet visible from
        // outside.
        Long id = service.transactionalExecute(() -> {
            Long created = create();
            assertFalse(seenOutside(created));
            return created;
        }).get();
        assertTrue(seenOutside(id));
        // A failure becomes a Left holding the exception message "nope", and the write is rolled
        // back.
        assertEquals("nope", service.<Long>transactionalExecute(() -> {
            rolled.set(create());
            throw new IllegalStateException("nope");
        }).getLeft());
        assertFalse(seenOutside(rolled.get()));
    }
}
