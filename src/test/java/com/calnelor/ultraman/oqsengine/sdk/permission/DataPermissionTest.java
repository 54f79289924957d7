/*
 * Checks that data permission rules narrow query results when use-permission is on. Each test
 * starts its own application context, with the engine port, xplat.oqsengine.sdk.use-permission set
 * to true, and one nested configuration as the rule provider. LegacyRules and NodeRules supply
 * in-memory stores that the tests fill with SQL rules or rule nodes keyed by class id.
 * NodeRulesDown and LegacyRulesUnreachable supply providers whose lookups throw, to show that a
 * failing provider is not treated as having no rules. Rows are created first and then compared as
 * sets of one column's values.
 */
package com.calnelor.ultraman.oqsengine.sdk.permission;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.engine;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.newContext;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.withModule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calnelor.tenant.data.auth.dto.Category;
import com.calnelor.tenant.data.auth.dto.RuleDTO;
import com.calnelor.tenant.data.auth.dto.Status;
import com.calnelor.tenant.data.auth.exception.ClientRuleException;
import com.calnelor.tenant.data.auth.store.ClientDataRuleProvider;
import com.calnelor.tenant.data.auth.store.InMemoryClientDataRuleProvider;
import com.calnelor.ultraman.datarule.core.provider.IDataRuleProvider;
import com.calnelor.ultraman.datarule.core.provider.InMemoryDataRuleProvider;
import com.calnelor.ultraman.datarule.domain.dto.RuleNodeDTO;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.exception.PermissionFatalException;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class DataPermissionTest {

    /**
     * Registers the in-memory SQL rule store as a bean, so the test can fetch it from the context
     * and add rules.
     */
    @Configuration
    static class LegacyRules {
        @Bean
        InMemoryClientDataRuleProvider clientDataRuleProvider() {
            return new InMemoryClientDataRuleProvider();
        }
    }

    /**
     * Registers the in-memory rule-node store, which the test fills with node lists per class id.
     */
    @Configuration
    static class NodeRules {
        @Bean
        InMemoryDataRuleProvider dataRuleProvider() {
            return new InMemoryDataRuleProvider();
        }
    }

    /**
     * The lookup throws IllegalStateException whatever ids are asked for.
     */
    @Configuration
    static class NodeRulesDown {
        @Bean
        IDataRuleProvider dataRuleProvider() {
            return ids -> {
                throw new IllegalStateException("rules down");
            };
        }
    }

    @Configuration
    static class LegacyRulesUnreachable {
        /**
         * Counts each lookup. Every call throws a ClientRuleException caused by an IOException, so
         * the count equals the number of attempts.
         */
        final AtomicInteger calls = new AtomicInteger();

        @Bean
        ClientDataRuleProvider clientDataRuleProvider() {
            return () -> {
                calls.incrementAndGet();
                throw new ClientRuleException("rules down", new IOException("unreachable"));
            };
        }
    }

    /** Breaks when valid SQL rules of the queried class stop narrowing its rows, with or without OR. */
    @Test
    void legacySqlRulesNarrowTheRows() {
        try (AnnotationConfigApplicationContext context = start(LegacyRules.class)) {
            EntityFacade facade = context.getBean(EntityFacade.class);
            InMemoryClientDataRuleProvider rules = context.getBean(InMemoryClientDataRuleProvider.class);
            String tag = tag();
            // Three lines with qty 3, 7 and 9 share one tag, so the tag filter below sees only
            // them.
            for (long qty : new long[] {3, 7, 9}) {
                join(facade.create(LINE, body("qty", qty, "tag", tag), new HashMap<>()));
            }
            // The valid rule qty > 5 keeps 7 and 9. The invalid rule on 300 would keep none, and
            // the rule on 200 would match nothing here, so the expected {7, 9} shows neither of
            // those is applied.
            rules.add(rule(300L, Status.VALID, "qty > 5"));
            rules.add(rule(300L, Status.INVALID, "qty > 100"));
            rules.add(rule(200L, Status.VALID, "tag = 'none'"));
            assertEquals(set("7", "9"), values(facade, LINE, "qty", eq("tag", tag)));
            // A second valid rule is combined with the first: qty > 5 and (qty < 4 or qty > 8)
            // leaves only 9.
            rules.add(rule(300L, Status.VALID, "qty < 4 or qty > 8"));
            assertEquals(set("9"), values(facade, LINE, "qty", eq("tag", tag)));
        }
    }

    /** Breaks when rule nodes stop narrowing the queried class, or a related class's nodes stop applying to its relation. */
    @Test
    void ruleNodesNarrowQueriedAndRelatedClasses() {
        try (AnnotationConfigApplicationContext context = start(NodeRules.class)) {
            EntityFacade facade = context.getBean(EntityFacade.class);
            InMemoryDataRuleProvider rules = context.getBean(InMemoryDataRuleProvider.class);
            String tag = tag();
            // Builds two customers at levels 1 and 2. Each gets one order, tagged with the tag
            // plus its level, and one line with qty 4 or 8.
            for (String level : new String[] {"1", "2"}) {
                Long customer = join(facade.create(CUSTOMER, body("name", "c" + level, "level", level, "tag", tag),
                    new HashMap<>())).get();
                join(facade.create(ORDER, body("tag", tag + level, "customer.id", customer), new HashMap<>()));
                join(facade.create(LINE, body("qty", Long.valueOf(level) * 4, "tag", tag), new HashMap<>()));
            }
            // The node qty gt 5 keeps the qty 8 line and drops the qty 4 line.
            rules.put(300L, Collections.singletonList(new RuleNodeDTO("qty", "gt", Arrays.asList("5"))));
            rules.put(100L, Collections.singletonList(new RuleNodeDTO("level", "eq", Arrays.asList("2"))));
            assertEquals(set("8"), values(facade, LINE, "qty", eq("tag", tag)));
            // The level eq 2 node narrows the orders through their customer, so only the order of
            // customer c2, tagged tag + "2", remains.
            assertEquals(set(tag + "2"), values(facade, ORDER, "tag", eq("_customer.tag", tag)));
        }
    }

    /** Breaks when failing rule nodes let the query run unfiltered, or legacy rules ignore the configured retry count on IO errors. */
    @Test
    void failingRuleProvidersAreNotSkipped() {
        // One query object is reused by both contexts.
        ExpQuery query = new ExpQuery().filters(eq("tag", tag()));
        try (AnnotationConfigApplicationContext context = start(NodeRulesDown.class)) {
            // The exception is thrown by query itself, before any future is joined, so no
            // unfiltered answer is produced.
            assertThrows(PermissionFatalException.class, () -> context.getBean(EntityFacade.class).query(LINE, query, new HashMap<>()));
        }
        Map<String, Object> settings = new HashMap<>();
        settings.put("xplat.oqsengine.sdk.use-permission", "true");
        // With tenant.retry at 2, the test expects one attempt plus two retries: 3 calls to the
        // provider.
        settings.put("xplat.oqsengine.sdk.tenant.retry", "2");
        // Built by hand instead of through start because it needs the retry setting besides
        // use-permission.
        try (AnnotationConfigApplicationContext context = withModule(newContext(engine().port(), settings, LegacyRulesUnreachable.class))) {
            join(context.getBean(EntityFacade.class).query(LINE, query, new HashMap<>()));
            assertEquals(3, context.getBean(LegacyRulesUnreachable.class).calls.get());
        }
    }

    /**
     * Callers close the returned context with try-with-resources.
     */
    private static AnnotationConfigApplicationContext start(Class<?> rules) {
        return withModule(newContext(engine().port(),
            Collections.<String, Object>singletonMap("xplat.oqsengine.sdk.use-permission", "true"), rules));
    }

    /**
     * Builds a SQL-category rule for one class id, with the given status and condition text.
     */
    private static RuleDTO rule(Long classId, Status status, String conditions) {
        RuleDTO rule = new RuleDTO();
        rule.setMetaDataId(classId);
        rule.setStatus(status);
        rule.setCategory(Category.SQL);
        rule.setRuleConditions(conditions);
        return rule;
    }

    private static ExpCondition eq(String field, String value) {
        return ExpCondition.call(ExpOperator.EQUALS, ExpField.field(field), ExpValue.from(value));
    }

    /**
     * Runs the query with the single filter and collects one column's values as a set. The
     * expected sets hold strings, so qty 7 is matched as "7".
     */
    private static Set<Object> values(EntityFacade facade, IEntityClass entityClass, String field, ExpCondition filter) {
        return join(facade.query(entityClass, new ExpQuery().filters(filter), new HashMap<>())).get().getRows().stream()
            .map(x -> x.get(field).get()).collect(Collectors.toSet());
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
