package com.calnelor.ultraman.oqsengine.sdk.event;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.sleep;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.EventFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

class EventTest {

    private static AnnotationConfigApplicationContext ctx;
    private static OqsTransactionManager tm;
    private static EntityFacade facade;
    private static ContextService cs;

    @Configuration
    public static class Listener {
        final List<Object> events = new CopyOnWriteArrayList<>();

        @EventListener
        public void entity(EntityEvent event) {
            events.add(event);
        }

        @EventListener
        public void inTrans(EventInTrans event) {
            events.add(event);
        }
    }

    @BeforeAll
    static void start() {
        ctx = SdkTestSupport.withModule(SdkTestSupport.newContext(SdkTestSupport.engine().port(),
            Collections.<String, Object>emptyMap(), Listener.class));
        tm = ctx.getBean(OqsTransactionManager.class);
        facade = ctx.getBean(EntityFacade.class);
        cs = ctx.getBean(ContextService.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    private static List<Object> events(Class<?> type, long id) {
        List<Object> found = new ArrayList<>();
        for (Object e : ctx.getBean(Listener.class).events) {
            Long eventId = e instanceof EntityEvent ? ((EntityEvent) e).getId() : ((EventInTrans) e).getId();
            if (type.isInstance(e) && eventId == id) {
                found.add(e);
            }
        }
        return found;
    }

    private static int await(Class<?> type, long id, int count) {
        for (int i = 0; i < 50 && events(type, id).size() < count; i++) {
            sleep(100);
        }
        return events(type, id).size();
    }

    @SuppressWarnings("unchecked")
    private static <T> T one(Class<T> type, long id) {
        return (T) events(type, id).get(0);
    }

    private static long create(String name, Map<String, Object> context) {
        return join(facade.create(CUSTOMER, body("name", name, "tag", tag()), context)).get();
    }

    /** Breaks when entity events are not published at once outside a transaction, not held until commit inside one, or not dropped on rollback. */
    @Test
    void eventsFollowTheTransaction() throws Throwable {
        long outside = create("out", new HashMap<>());
        assertEquals(1, events(EntityCreated.class, outside).size());

        AtomicLong inside = new AtomicLong();
        AtomicLong rolled = new AtomicLong();
        tm.transactionExecution(Propagation.REQUIRED, -1, "", null, null, () -> {
            inside.set(create("in", cs.getAll()));
            assertEquals(1, events(EntityCreatedInTrans.class, inside.get()).size());
            assertEquals(0, events(EntityCreated.class, inside.get()).size());
            return null;
        });
        assertEquals(1, await(EntityCreated.class, inside.get(), 1));

        assertThrows(IllegalStateException.class, () -> tm.transactionExecution(Propagation.REQUIRED, -1, "", null, null, () -> {
            rolled.set(create("rb", cs.getAll()));
            throw new IllegalStateException();
        }));
        assertEquals(1, events(EntityCreatedInTrans.class, rolled.get()).size());
        sleep(500);
        assertEquals(0, events(EntityCreated.class, rolled.get()).size());
    }

    /** Breaks when a transaction's events cannot be read back from the engine by expand (from the in-transaction notices) or deliver. */
    @Test
    void eventsReadBackFromEngine() throws Throwable {
        AtomicLong tx = new AtomicLong();
        AtomicLong id = new AtomicLong();
        tm.transactionExecution(Propagation.REQUIRED, -1, "", null, null, () -> {
            tx.set(tm.getCurrent().getId());
            id.set(create("first", cs.getAll()));
            join(facade.updateById(CUSTOMER, id.get(), body("name", "second"), cs.getAll())).get();
            join(facade.deleteOne(CUSTOMER, id.get(), cs.getAll())).get();
            return null;
        });
        EventFacadeImpl events = ctx.getBean(EventFacadeImpl.class);
        assertEquals("first", events.expand(one(EntityCreatedInTrans.class, id.get())).getData().get("name"));
        EntityUpdated updated = events.expand(one(EntityUpdatedInTrans.class, id.get()));
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(updated.getOldData().get("name"), updated.getNewData().get("name")));
        assertEquals(id.get(), (long) events.expand(one(EntityDeletedInTrans.class, id.get())).getId());

        assertEquals(3, await(EntityEvent.class, id.get(), 3));
        events.deliver(tx.get(), new HashMap<>());
        List<Object> all = events(EntityEvent.class, id.get());
        assertEquals(6, all.size());
        assertEquals("first", ((EntityCreated) all.get(3)).getData().get("name"));
        assertEquals("second", ((EntityUpdated) all.get(4)).getNewData().get("name"));
        assertTrue(all.get(5) instanceof EntityDeleted);
    }

    /** Breaks when a facade without a publisher reports an update, multi update or delete outside a transaction as failed. */
    @Test
    void writesWithoutPublisherSucceed() {
        EntityFacadeImpl bare = ctx.getBean(EntityFacadeImpl.class);
        bare.setPublisher(null);
        try {
            long id = create("bare", new HashMap<>());
            assertEquals(1, (int) join(bare.updateById(CUSTOMER, id, body("name", "b"), new HashMap<>())).get());
            assertEquals(1, (int) join(bare.updateMulti(CUSTOMER, Arrays.asList(body("id", id, "name", "c")), new HashMap<>())).get());
            assertEquals(1, (int) join(bare.deleteOne(CUSTOMER, id, new HashMap<>())).get());
        } finally {
            bare.setPublisher(ctx);
        }
    }

    /** Breaks when events cached for one transaction leak into another, are lost before publishing, or outlive cleanLocal. */
    @Test
    void cachedEventsArePerTransactionAndCleaned() {
        List<Object> published = new ArrayList<>();
        EventFacadeImpl events = new EventFacadeImpl(null, null, null, published::add, null, null);
        events.cache(1, "a");
        events.cache(2, "b");
        events.cache(1, "c");
        events.publishLocal(1);
        assertEquals(Arrays.asList("a", "c"), published);
        events.cleanLocal(1);
        events.publishLocal(1);
        events.publishLocal(2);
        assertEquals(Arrays.asList("a", "c", "b"), published);
    }
}
