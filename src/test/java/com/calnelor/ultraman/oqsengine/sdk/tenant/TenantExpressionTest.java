/*
 * Checks that tenant expressions such as @ORG_ID@ in query values are replaced by data of the
 * logged-in user before a query runs, and that the profile follows the tenant code. login places
 * the user in UserInfoHolder and its account id in ContextService. A known user is also stored in
 * InMemoryUserFeignClient with orgs, a company and a tax number, so expansion has data to read.
 * Both thread-bound holders are cleared after each test.
 */
package com.calnelor.ultraman.oqsengine.sdk.tenant;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnelor.feign.tenant.user.InMemoryUserFeignClient;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.QueryValueHandlerTransformer;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantExpressionTest {

    @AfterEach
    void logout() {
        // Clears both holders, so a login or tenant code from one test cannot affect the next.
        UserInfoHolder.clear();
        bean(ContextService.class).clear();
    }

    /** Breaks when @ORG_ID@ in a query is no longer expanded into the current user's org ids. */
    @Test
    void orgIdExpressionSelectsTheUsersOrgs() {
        EntityFacade facade = bean(EntityFacade.class);
        String tag = tag();
        for (long qty : new long[] {11, 12, 13}) {
            join(facade.create(LINE, body("qty", qty, "tag", tag), new HashMap<>()));
        }
        // Logs in a known user whose orgs have ids 11 and 12.
        login(true);

        // @ORG_ID@ expands to 11 and 12, so qty IN matches two of the three rows and 13 is left
        // out.
        ExpQuery query = new ExpQuery().filters(condition(ExpOperator.IN, "qty", "@ORG_ID@"))
            .filters(condition(ExpOperator.EQUALS, "tag", tag));
        Set<Object> found = join(facade.query(LINE, query, new HashMap<>())).get().getRows().stream()
            .map(x -> x.get("qty").get()).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), found);
    }

    /** Breaks when a tenant key goes to the wrong extractor, or an unknown user's expression reaches the engine. */
    @Test
    void eachKeyHasItsExtractorAndAnUnknownUserIsRefused() {
        login(true);
        // Each key is in its own filter so each expansion can be checked alone: @ORG_CODE@ gives
        // the org codes, @TAX@ the company's tax number, and @COMPANY_ID@ the company id.
        ExpQuery query = new ExpQuery().filters(condition(ExpOperator.IN, "name", "@ORG_CODE@"))
            .filters(condition(ExpOperator.IN, "tag", "@TAX@"))
            .filters(condition(ExpOperator.IN, "tenant_id", "@COMPANY_ID@"));
        ExpContext context = new ExpContext().withContext(new HashMap<>())
            .setSchema(bean(EntityFacade.class).getReader(CUSTOMER, new HashMap<>()));
        // transform rewrites the filters of the query in place, so the expanded values are read
        // back from the same query object.
        bean(QueryValueHandlerTransformer.class).transform(context, query);
        assertEquals(set("A", "B"), values(query.getFilters().get(0)));
        assertEquals(set("T7"), values(query.getFilters().get(1)));
        assertEquals(set("7"), values(query.getFilters().get(2)));

        // This user is not stored in the client. The query call itself throws, before any future
        // is joined, and the message names ORG_ID.
        login(false);
        assertTrue(assertThrows(RuntimeException.class, () -> bean(EntityFacade.class).query(LINE,
            new ExpQuery().filters(condition(ExpOperator.IN, "qty", "@ORG_ID@")), new HashMap<>())).getMessage().contains("ORG_ID"));
    }

    /** Breaks when the profile stops following the tenant code (context service first, then the call context). */
    @Test
    void profileIsTheTenantCode() {
        ProfileFetcher fetcher = bean(ProfileFetcher.class);
        // A call context that carries tenant code t2.
        Map<String, Object> call = Collections.singletonMap(ContextKeys.StringKeys.TENANTCODE_KEY.name(), "t2");
        assertEquals("", fetcher.getProfile(new HashMap<>()));
        // With nothing in ContextService, the code from the call context is used.
        assertEquals("t2", fetcher.getProfile(call));
        bean(ContextService.class).fromMap(Collections.singletonMap(ContextKeys.StringKeys.TENANTCODE_KEY.name(), "t1"));
        // Once ContextService holds t1, it wins over the t2 in the call context.
        assertEquals("t1", fetcher.getProfile(call));
    }

    /**
     * Picks a random positive account id, so a user stored by an earlier login cannot match this
     * one. The user in UserInfoHolder carries only the id. The orgs, company and tax number exist
     * only on the stored copy, so expansion must look the user up by id. When known is false
     * nothing is stored and that lookup finds nobody.
     */
    private static void login(boolean known) {
        long account = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        AuthorizedUser user = new AuthorizedUser();
        user.setId(account);
        if (known) {
            AuthorizedUser stored = new AuthorizedUser();
            stored.setId(account);
            stored.setCurrentOrgs(new HashSet<>(Arrays.asList(org(11L, "A"), org(12L, "B"))));
            Org company = new Org();
            company.setCompanyId(7L);
            company.setTaxNum("T7");
            stored.setCompanies(Collections.singleton(company));
            bean(InMemoryUserFeignClient.class).put(stored);
        }
        UserInfoHolder.put(user);
        // The account id is also put in ContextService under ACCOUNT_ID.
        bean(ContextService.class).fromMap(Collections.singletonMap(ContextKeys.LongKeys.ACCOUNT_ID.name(), account));
    }

    private static Org org(Long id, String code) {
        Org org = new Org();
        org.setOrgId(id);
        org.setOrgCode(code);
        return org;
    }

    private static ExpCondition condition(ExpOperator operator, String field, String value) {
        return ExpCondition.call(operator, ExpField.field(field), ExpValue.from(value));
    }

    /**
     * Keeps the string of each ExpValue node of the condition and skips the field node.
     */
    private static Set<String> values(ExpNode condition) {
        return ((ExpCondition) condition).getExpNodes().stream().filter(x -> x instanceof ExpValue)
            .map(x -> ((ExpValue) x).getStrValue()).collect(Collectors.toSet());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
