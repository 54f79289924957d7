/*
 * Reads single entities by id through the facade and the service. A VIP row must be readable
 * through its root class CUSTOMER, through CUSTOMER with VIP named as the sub class, and through
 * the service map. The second test checks that every kind of miss, including a plain customer
 * asked for as a VIP, gives NOT_FOUND, both in the default context and in one with permission
 * checks on.
 */
package com.calnelor.ultraman.oqsengine.sdk.read;

import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.QueryOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;

import io.vavr.control.Either;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Find one by id, also through a sub entity class.
 */
class FindTest {

    /**
     * Looked up from the shared test context each time a test instance is built; ctx is an empty
     * call context reused by all calls.
     */
    private final EntityFacadeImpl facade = bean(EntityFacadeImpl.class);

    private final EntityServiceImpl service = bean(EntityServiceImpl.class);

    private final Map<String, Object> ctx = new HashMap<>();

    /**
     * Unwraps the Left side, so a Right result fails here with an exception rather than an
     * assertion message.
     */
    private static void assertNotFound(Either<QueryOneResult, Record> result) {
        assertEquals(ResultStatus.OriginStatus.NOT_FOUND, result.getLeft().getOriginCause());
    }

    /** Reading one entity by id, through its class, its sub class or the service, breaks. */
    @Test
    void findsOneByIdAlsoThroughTheSubClass() {
        String t = tag();
        // discount is given as the string "0.3" and checked below through String.valueOf, so the
        // read type does not matter.
        long vip = join(facade.create(VIP, body("name", "vera", "tag", t, "discount", "0.3"), ctx)).get();
        Record byRoot = join(facade.findOneById(CUSTOMER, vip, ctx)).get();
        assertEquals("vera", byRoot.get("name").get());
        // Read through the root class, the row still reports type id 110, the id that QueryTest
        // also sees for VIP rows.
        assertEquals(110L, byRoot.getTypeId());
        // Naming VIP as the sub class exposes sub class fields such as discount on the record.
        Record bySub = join(facade.findOneById(CUSTOMER, VIP, vip, ctx)).get();
        assertEquals("0.3", String.valueOf(bySub.get("discount").get()));
        // service.findOne gives a plain map keyed by field name instead of a Record.
        assertEquals(t, service.findOne(CUSTOMER, vip).get().get("tag"));
    }

    /** Breaks when a missing id, or a row not of the sub class, gives anything but NOT_FOUND. */
    @Test
    void aMissingIdIsNotFound() {
        long plain = join(facade.create(CUSTOMER, body("name", "carl", "tag", tag()), ctx)).get();
        assertNotFound(join(facade.findOneById(CUSTOMER, 987654321L, ctx)));
        assertNotFound(join(facade.findOneById(CUSTOMER, VIP, 987654321L, ctx)));
        // The row exists but was created as a plain CUSTOMER, so reading it as a VIP must miss.
        assertNotFound(join(facade.findOneById(CUSTOMER, VIP, plain, ctx)));
        // The service returns the facade's MISSING_RECORD constant as its Left for an unknown id.
        assertEquals(EntityFacadeImpl.MISSING_RECORD, service.findOne(CUSTOMER, 987654321L).getLeft());
        // Builds a second context against the same engine port with use-permission turned on.
        // try-with-resources closes it, so the extra context does not outlive the test.
        try (AnnotationConfigApplicationContext permitted = withModule(newContext(engine().port(),
            Collections.<String, Object>singletonMap("xplat.oqsengine.sdk.use-permission", "true")))) {
            assertNotFound(join(permitted.getBean(EntityFacadeImpl.class).findOneById(CUSTOMER, VIP, plain, ctx)));
        }
    }
}
