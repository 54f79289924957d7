package com.calnelor.ultraman.oqsengine.sdk;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.sdk.config.OqsSdkConfiguration;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.stub.StandInConfiguration;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineServer;
import com.calnelor.ultraman.oqsengine.stub.metadata.MetadataFeed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * One stand-in engine and one started library for the whole test run, with a module of related
 * entity classes: customer (sub class vip), order (many-to-one customer, one-to-many lines), line.
 */
public final class SdkTestSupport {

    public static final EntityClass CUSTOMER_ROOT = EntityClass.builder().id(100).code("customer").fields(Arrays.asList(
        new EntityField(1000, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
        new EntityField(1001, "name", FieldType.STRING, new FieldConfig().required(true).max(20), null),
        new EntityField(1002, "level", FieldType.ENUM, null, "level"),
        new EntityField(1003, "vip", FieldType.BOOLEAN),
        new EntityField(1004, "joined", FieldType.DATETIME),
        new EntityField(1005, "tag", FieldType.STRING),
        new EntityField(1006, "tenant_id", FieldType.STRING))).build();

    public static final EntityClass VIP = EntityClass.builder().id(110).code("vipcustomer").father(CUSTOMER_ROOT)
        .fields(Collections.singletonList(new EntityField(1100, "discount", FieldType.DECIMAL))).build();

    public static final EntityClass CUSTOMER = EntityClass.builder().id(100).code("customer")
        .fields(CUSTOMER_ROOT.fields()).children(Collections.singletonList(VIP)).build();

    public static final EntityClass ORDER = EntityClass.builder().id(200).code("order").fields(Arrays.asList(
        new EntityField(2000, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
        new EntityField(2001, "code", FieldType.STRING, new FieldConfig().editable(false), null),
        new EntityField(2002, "amount", FieldType.DECIMAL),
        new EntityField(2003, "paid", FieldType.BOOLEAN),
        new EntityField(2004, "tag", FieldType.STRING),
        new EntityField(2005, "customer.id", FieldType.LONG)))
        .relations(Arrays.asList(
            new Relation(3000, "customer", FieldLikeRelationType.MANY2ONE.getName(), 200, 100),
            new Relation(3001, "lines", FieldLikeRelationType.ONE2MANY.getName(), 200, 300)))
        .build();

    public static final EntityClass LINE = EntityClass.builder().id(300).code("line").fields(Arrays.asList(
        new EntityField(3100, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
        new EntityField(3101, "qty", FieldType.LONG),
        new EntityField(3102, "tag", FieldType.STRING),
        new EntityField(3103, "lines.id", FieldType.LONG))).build();

    private static EngineServer engine;
    private static AnnotationConfigApplicationContext context;

    private SdkTestSupport() {
    }

    public static ModuleUpResult module(String version) {
        return new ModuleUpResult("sales", version, Arrays.<IEntityClass>asList(CUSTOMER, VIP, ORDER, LINE),
            Collections.singletonMap("level", Arrays.asList(new DictItem("1", "gold"), new DictItem("2", "silver"))));
    }

    /**
     * The shared engine, started on a free loopback port.
     */
    public static synchronized EngineServer engine() {
        if (engine == null) {
            engine = EngineServer.start("127.0.0.1", 0);
        }
        return engine;
    }

    /**
     * The shared library, started against the shared engine with the module delivered and prepared.
     */
    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            context = withModule(newContext(engine().port(), Collections.<String, Object>emptyMap()));
        }
        return context;
    }

    /**
     * Delivers the "sales" module to the library's metadata feed and waits until it is prepared.
     */
    public static AnnotationConfigApplicationContext withModule(AnnotationConfigApplicationContext ctx) {
        ctx.getBean(MetadataFeed.class).deliver(module("1.0.0"));
        CurrentUpdateService updates = ctx.getBean(CurrentUpdateService.class);
        long deadline = System.currentTimeMillis() + 20000;
        while (!updates.showCurrentModule().isEmpty() && System.currentTimeMillis() < deadline) {
            sleep(100);
        }
        return ctx;
    }

    /**
     * A library started with its configuration and the stand-ins, against the engine on that port.
     */
    public static AnnotationConfigApplicationContext newContext(int enginePort, Map<String, Object> settings,
                                                               Class<?>... extra) {
        Map<String, Object> props = new HashMap<>(settings);
        props.put("xplat.oqsengine.sdk.port", enginePort);
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
        ctx.register(OqsSdkConfiguration.class, StandInConfiguration.class);
        if (extra.length > 0) {
            ctx.register(extra);
        }
        ctx.refresh();
        return ctx;
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public static <T> T join(CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }

    /**
     * A value no other test uses, to tell one test's rows from the others'.
     */
    public static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
