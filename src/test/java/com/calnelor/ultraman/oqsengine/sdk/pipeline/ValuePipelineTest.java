/*
 * Checks how entity values are converted on the way in and typed on the way out. The first test
 * writes a VIP row through the facade and reads it back with a tag query to see how each value was
 * stored. The second test feeds bodies straight to TransformerPipeline.valueSideHandleValue for
 * one phase at a time, through the handle helper. Both tests share the ContextService bean, so its
 * state is cleared after each test.
 */
package com.calnelor.ultraman.oqsengine.sdk.pipeline;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.VIP;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.service.OperationType;
import com.calnelor.ultraman.oqsengine.sdk.service.core.TransformerPipeline;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ValuePipelineTest {

    @AfterEach
    void clearContext() {
        // Without this, the "operator" key set by the first test would stay in the shared context
        // and could resolve placeholders in later tests.
        bean(ContextService.class).clear();
    }

    /** Breaks when a write stops converting enum, datetime, decimal or ${key}, or a read stops giving Booleans. */
    @Test
    void writeConvertsValuesAndReadTypesBooleans() {
        EntityFacade facade = bean(EntityFacade.class);
        String tag = tag();
        LocalDateTime joined = LocalDateTime.of(2020, 1, 2, 3, 4);
        // Puts operator=alice in the context, so the "${operator}" placeholder in the body below
        // resolves to "alice" when written.
        bean(ContextService.class).fromMap(Collections.singletonMap("operator", "alice"));
        // The decimal is given in exponent form, 1E+3, so the read below can check that it comes
        // back in plain form as "1000".
        assertTrue(join(facade.create(VIP, body("id", 0, "name", "${operator}", "level", "gold", "vip", true,
            "joined", joined, "tag", tag, "discount", new BigDecimal("1E+3")), new HashMap<>())).isRight());

        // Filters on this test's tag and takes the first row, so rows written by other tests to
        // the same engine are not picked up.
        Record row = join(facade.query(VIP, new ExpQuery().filters(ExpCondition.call(ExpOperator.EQUALS,
            ExpField.field("tag"), ExpValue.from(tag))), new HashMap<>())).get().getRows().get(0);
        assertEquals("alice", row.get("name").get());
        // The enum value "gold" is written and its code "1" is read back, not the label.
        assertEquals("1", row.get("level").get());
        // vip is typed on read and comes back as a Boolean, not the string "true".
        assertEquals(Boolean.TRUE, row.get("vip").get());
        // The datetime is stored as epoch milliseconds in the system zone and read back as that
        // number in string form.
        assertEquals(String.valueOf(joined.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), row.get("joined").get());
        assertEquals("1000", row.get("discount").get());
    }

    /** Breaks when the handler chain loses its order (conversion first) or a phase rule of a handler. */
    @Test
    void handlerRulesPerPhase() {
        // On CREATE, an id of 0 is removed, a placeholder with no matching context key such as
        // ${nobody} stays as written, and a level already given as the code "2" passes unchanged.
        Map<String, Object> created = handle(CUSTOMER, OperationType.CREATE, "id", 0, "name", "${nobody}", "level", "2");
        assertNull(created.get("id"));
        assertEquals("${nobody}", created.get("name"));
        assertEquals("2", created.get("level"));
        // A nonzero id is kept on CREATE and is turned into the string "7".
        assertEquals("7", handle(CUSTOMER, OperationType.CREATE, "id", 7L, "name", "n").get("id"));

        // On UPDATE the id is dropped even when it is nonzero, and EmptyValue passes through as
        // the same instance.
        Map<String, Object> updated = handle(CUSTOMER, OperationType.UPDATE, "id", 7L, "name", EmptyValue.emptyValue);
        assertNull(updated.get("id"));
        assertSame(EmptyValue.emptyValue, updated.get("name"));

        // LINE's qty accepts a decimal with no real fraction (12.0 gives "12"), but 12.5 throws
        // ArithmeticException instead of being rounded.
        assertEquals("12", handle(LINE, OperationType.CREATE, "qty", new BigDecimal("12.0")).get("qty"));
        assertThrows(ArithmeticException.class, () -> handle(LINE, OperationType.CREATE, "qty", new BigDecimal("12.5")));

        // On RESULT the string "false" becomes Boolean.FALSE, while level "1" stays the raw code
        // and is not mapped to a label.
        Map<String, Object> read = handle(CUSTOMER, OperationType.RESULT, "vip", "false", "level", "1");
        assertEquals(Boolean.FALSE, read.get("vip"));
        assertEquals("1", read.get("level"));
    }

    /**
     * Runs only the value side of the pipeline for the given phase and collects the output pairs
     * by field name. A field the pipeline drops is absent, so get returns null for it. If two
     * pairs share a name, the later one wins.
     */
    private static Map<String, Object> handle(IEntityClass entityClass, OperationType phase, Object... keyValues) {
        Map<String, Object> handled = new HashMap<>();
        // The schema comes from getReader with an empty call context, the same way the facade
        // would build it.
        bean(TransformerPipeline.class).valueSideHandleValue(bean(EntityFacade.class).getReader(entityClass, new HashMap<>()),
            body(keyValues), phase).forEach(x -> handled.put(x._1().name(), x._2()));
        return handled;
    }
}
