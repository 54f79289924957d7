/*
 * Checks how entity-class metadata is found and described: loading by id or code for a profile and
 * module version through EntityFacadeImpl, EntityServiceImpl and MetadataRepositoryInMemoryImpl,
 * and the fields and columns that IEntityClassGroup and EntityClassEngineImpl report for parents,
 * children and relations. Helpers build classes with string fields and wrap them in modules. The
 * first test saves into the repository bean under a fresh random id and code, while the last
 * builds its own repository. The describing tests use the CUSTOMER, VIP and ORDER classes from
 * SdkTestSupport.
 */
package com.calnelor.ultraman.oqsengine.sdk.metadata;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.ColumnField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.EntityClassEngineImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassGroup;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.ResourcePath;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.impl.MetadataRepositoryInMemoryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Metadata: loading entity classes by id or code per profile and version, describing them.
 */
class MetadataTest {

    private final EntityFacadeImpl facade = bean(EntityFacadeImpl.class);

    /**
     * Empty context handed to every getReader call.
     */
    private final Map<String, Object> ctx = new HashMap<>();

    /**
     * Field ids are id * 10 + i, so thing(7, ..., "a", "b") gives field 70 "a" and 71 "b"; they
     * stay distinct within a class only while it has fewer than 10 fields.
     */
    static EntityClass thing(long id, String code, String profile, String... fields) {
        List<IEntityField> list = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            list.add(new EntityField(id * 10 + i, fields[i], FieldType.STRING));
        }
        return EntityClass.builder().id(id).code(code).profile(profile).fields(list).build();
    }

    static ModuleUpResult module(String code, String version, IEntityClass... classes) {
        return new ModuleUpResult(code, version, Arrays.asList(classes), Collections.emptyMap());
    }

    /**
     * Random seven-digit id so the entries saved into the repository bean do not collide with
     * earlier ones.
     */
    static long newId() {
        return ThreadLocalRandom.current().nextLong(1000000, 9000000);
    }

    /**
     * "none" when the class is absent, otherwise field names joined by commas in field order.
     */
    static String names(Optional<IEntityClass> entityClass) {
        return entityClass.map(x -> x.fields().stream().map(IEntityField::name).collect(Collectors.joining(","))).orElse("none");
    }

    private static List<String> names(Collection<? extends IEntityField> fields) {
        return fields.stream().map(IEntityField::name).collect(Collectors.toList());
    }

    /** Breaks when loading by id or code with a profile (base as fallback) or a module version fails. */
    @Test
    void loadsByIdOrCodePerProfileAndVersion() {
        EntityServiceImpl service = bean(EntityServiceImpl.class);
        long id = newId();
        String code = "thing" + tag();
        String boId = String.valueOf(id);
        MetadataRepositoryInMemoryImpl repository = bean(MetadataRepositoryInMemoryImpl.class);
        // Version 1.0.0 has only a base class with "a"; 2.0.0 has base "a,b" and a p1 class "a,c".
        // Tenant and app are left empty.
        repository.save(module("meta" + code, "1.0.0", thing(id, code, "", "a")), "", "");
        repository.save(module("meta" + code, "2.0.0", thing(id, code, "", "a", "b"), thing(id, code, "p1", "a", "c")), "", "");

        // Without a version the newest module, 2.0.0, is used; unknown profile p2 falls back to
        // its base class.
        assertEquals("a,b", names(facade.load(boId, "")));
        assertEquals("a,c", names(facade.load(boId, "p1")));
        assertEquals("a,b", names(facade.load(boId, "p2")));
        // At 1.0.0 there is no p1 class, so the base "a" is returned.
        assertEquals("a", names(facade.load(boId, "p1", "1.0.0")));
        // Version 3.0.0 was never saved, so nothing is found.
        assertEquals("none", names(facade.load(boId, "", "3.0.0")));
        assertEquals("a,c", names(facade.loadByCode(code, "p1")));
        assertEquals("a,c", names(facade.loadByCode(code, "p1", "2.0.0")));
        assertEquals("a", names(facade.loadByCode(code, "", "1.0.0")));
        // The service's loads take no profile and return the base class.
        assertEquals("a,b", names(service.load(boId)));
        assertEquals("a", names(service.load(boId, "1.0.0")));
        assertEquals("a,b", names(service.loadByCode(code)));
        assertEquals("a", names(service.loadByCode(code, "1.0.0")));
    }

    /** Breaks when describing a class with parents, children and relations, or columns by path, fails. */
    @Test
    void describesParentsChildrenRelationsAndColumns() {
        IEntityClassGroup vip = facade.getReader(VIP, ctx);
        // VIP's father is customer, and its full field list holds the inherited "name" as well as
        // its own "discount".
        assertEquals(Arrays.asList("customer"), vip.getFatherEntityClass().stream().map(IEntityClass::code).collect(Collectors.toList()));
        assertTrue(names(vip.getAllFields()).containsAll(Arrays.asList("name", "discount")));
        IEntityClassGroup customer = facade.getReader(CUSTOMER, ctx);
        assertFalse(names(customer.getAllFields()).contains("discount"));
        // Customer's own fields lack "discount", yet column("discount") finds it with VIP as the
        // origin class.
        assertEquals(VIP.id(), ((ColumnField) customer.column("discount").get()).originEntityClass().id());
        assertEquals("customer", facade.getReader(ORDER, ctx).relatedEntityClass("customer").get().code());

        EntityClassEngineImpl engine = (EntityClassEngineImpl) facade.getEntityClassEngine();
        // "_customer" steps through the relation; the column keeps its plain name "name" with
        // customer as origin.
        ColumnField related = engine.column(ResourcePath.parse("order/_customer/name"), "").get();
        assertEquals(Arrays.asList("name", "customer"), Arrays.asList(related.name(), related.originEntityClass().code()));
        // "sub:" selects the child class vipcustomer under customer.
        assertEquals("vipcustomer", engine.column(ResourcePath.parse("customer/sub:vipcustomer/discount"), "").get().originEntityClass().code());
        // An inherited column reports the parent, customer, as its origin.
        assertEquals("customer", engine.column(ResourcePath.parse("vipcustomer/name"), "").get().originEntityClass().code());
        assertTrue(names(engine.columns(ResourcePath.parse("order/*"), "")).containsAll(Arrays.asList("amount", "_customer.name")));
        // "*" gives many columns through columns but none through column.
        assertFalse(engine.column(ResourcePath.parse("order/*"), "").isPresent());

        EntityServiceImpl service = bean(EntityServiceImpl.class);
        // Children of customer looked up by code, with null as the second argument.
        assertEquals(Arrays.asList("vipcustomer"), service.loadSonByCode("customer", null).stream().map(IEntityClass::code).collect(Collectors.toList()));
        assertTrue(service.getEntityClasss().stream().map(IEntityClass::code).collect(Collectors.toList())
            .containsAll(Arrays.asList("customer", "vipcustomer", "order", "line")));
    }

    /** Breaks when the group's columns (own, children's, "_rel.x" of to-one relations ignoring case) go wrong. */
    @Test
    void groupColumnsIncludeRelatedOnes() {
        IEntityClassGroup order = facade.getReader(ORDER, ctx);
        // With null, the list is order's own fields in order, followed by "customer.id".
        assertEquals(Arrays.asList("id", "code", "amount", "paid", "tag", "customer.id"), names(order.columns(null)));
        List<String> related = names(order.columns("customer"));
        // Customer's fields, in the same order, each prefixed with "_customer.".
        assertEquals(CUSTOMER.fields().stream().map(x -> "_customer." + x.name()).collect(Collectors.toList()), related);
        // The leading underscore on the relation name is optional.
        assertEquals(related, names(order.columns("_customer")));
        // The relation part is matched without regard to case, while the returned name is
        // "_customer.name".
        assertEquals("_customer.name", order.column("_CUSTOMER.name").get().name());
        // No column comes from the lines relation.
        assertFalse(order.column("_lines.qty").isPresent());
        assertTrue(order.columns("nosuch").isEmpty());
        assertTrue(names(order.columns()).containsAll(Arrays.asList("tag", "_customer.tag")));
        assertTrue(names(facade.getReader(CUSTOMER, ctx).columns()).contains("discount"));
        // For VIP, "name" yields the single column called name.
        assertEquals(Arrays.asList("name"), names(facade.getReader(VIP, ctx).columns("name")));
    }

    /** Breaks when the repository's choice of version (newest by number, or the exact one), profile or tenant fails, or a too large version part is taken. */
    @Test
    void repositoryPicksVersionProfileAndTenant() {
        // A fresh repository, apart from the bean, so only the three modules below are in it.
        MetadataRepositoryInMemoryImpl repository = new MetadataRepositoryInMemoryImpl();
        repository.save(module("m", "2.0.0", thing(1, "a", "", "x")), "", "");
        // 10.0.0 must win over 2.0.0 by number; compared as strings, "2.0.0" would sort after
        // "10.0.0" and "x" would be picked.
        repository.save(module("m", "10.0.0", thing(1, "a", "", "y"), thing(1, "a", "p", "z"), thing(2, "b", "p", "w")), "", "");
        repository.save(module("n", "1.0.0", thing(3, "c", "", "v")), "t1", "app");

        // Arguments are tenant, app, id, profile and an optional version; with no version the
        // newest module answers.
        assertEquals("y", names(repository.load("", "", "1", "")));
        assertEquals("z", names(repository.load("", "", "1", "p")));
        // Unknown profile q falls back to the base class "y".
        assertEquals("y", names(repository.load("", "", "1", "q")));
        // Class b exists only in profile p, so the base profile finds nothing.
        assertEquals("none", names(repository.loadByCode("", "", "b", "")));
        assertEquals("w", names(repository.loadByCode("", "", "b", "p")));
        assertEquals("x", names(repository.load("", "", "1", "", "2.0.0")));
        assertEquals("none", names(repository.load("", "", "1", "", "5.0.0")));
        // A version part as large as 1000 must end in a RuntimeException.
        assertThrows(RuntimeException.class, () -> repository.load("", "", "1", "", "1.1000.0"));
        assertEquals("v", names(repository.load("t1", "app", "3", "")));
        // Tenant t2 sees nothing saved under t1.
        assertEquals("none", names(repository.load("t2", "app", "3", "")));
        // Ids 1 and 2 come from module m and 3 from n under tenant t1, each listed once; sorting
        // makes the order irrelevant.
        assertEquals(Arrays.asList(1L, 2L, 3L), repository.findAllEntities("p").stream().map(IEntityClass::id).sorted().collect(Collectors.toList()));
    }
}
