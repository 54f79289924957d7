/*
 * Runs the library end to end against a local EngineServer. It starts the server, registers
 * OqsSdkConfiguration and StandInConfiguration in a Spring context pointed at the server's port,
 * and delivers a module holding a customer class and an order class related to it. Once the update
 * service reports no current module, it creates, queries, updates, reads, deletes and counts
 * entities through EntityFacade. It then closes the context and stops the server in a finally
 * block.
 */
package com.calnelor.ultraman.oqsengine.example;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldLikeRelationType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.config.OqsSdkConfiguration;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.stub.StandInConfiguration;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineServer;
import com.calnelor.ultraman.oqsengine.stub.metadata.MetadataFeed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Starts the stand-in engine and the library, hands a module of two related entity classes to
 * the metadata feed, then creates, queries, updates and deletes entities through the facade.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        EngineServer engine = EngineServer.start("127.0.0.1", 0);
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Put first so this port wins over any other value of xplat.oqsengine.sdk.port, and added
        // before refresh() because the beans are created there; the value is the port read back
        // from engine.port(), not the 0 passed to start().
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("example",
            Collections.<String, Object>singletonMap("xplat.oqsengine.sdk.port", engine.port())));
        context.register(OqsSdkConfiguration.class, StandInConfiguration.class);
        context.refresh();
        try {
            IEntityClass customer = EntityClass.builder().id(100).code("customer")
                .fields(Arrays.asList(
                    new EntityField(1000, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
                    new EntityField(1001, "name", FieldType.STRING, new FieldConfig().required(true), null)))
                .build();
            // Relation 3000 is owned by class 200, order, and points at class 100, customer, as
            // many-to-one; the bodies below put the related customer's id in the customer.id
            // field.
            IEntityClass order = EntityClass.builder().id(200).code("order")
                .fields(Arrays.asList(
                    new EntityField(2000, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
                    new EntityField(2001, "amount", FieldType.DECIMAL),
                    new EntityField(2002, "paid", FieldType.BOOLEAN),
                    new EntityField(2003, "customer.id", FieldType.LONG)))
                .relations(Collections.singletonList(
                    new Relation(3000, "customer", FieldLikeRelationType.MANY2ONE.getName(), 200, 100)))
                .build();
            context.getBean(MetadataFeed.class).deliver(new ModuleUpResult("sales", "1.0.0",
                Arrays.asList(customer, order), Collections.emptyMap()));
            CurrentUpdateService updates = context.getBean(CurrentUpdateService.class);
            // Polls every 200 ms, with no time limit, until showCurrentModule() is empty; the
            // calls below run only after that.
            while (!updates.showCurrentModule().isEmpty()) {
                Thread.sleep(200);
            }
            System.out.println("module prepared, loaded by code: " + context.getBean(EntityFacade.class)
                .loadByCode("order", "").map(IEntityClass::id).orElse(null));

            EntityFacade facade = context.getBean(EntityFacade.class);
            Map<String, Object> ctx = new HashMap<>();

            // join() blocks until the asynchronous create finishes and get() gives the new id;
            // both ids are reused as customer.id values in the orders.
            Long alice = facade.create(customer, body("name", "Alice"), ctx).toCompletableFuture().join().get();
            Long bob = facade.create(customer, body("name", "Bob"), ctx).toCompletableFuture().join().get();
            System.out.println("created customers " + alice + ", " + bob);

            Integer created = facade.createMulti(order, Arrays.asList(
                body("amount", "12.50", "paid", "false", "customer.id", alice),
                body("amount", "99.90", "paid", "true", "customer.id", bob),
                body("amount", "5.00", "paid", "false", "customer.id", bob)), ctx).toCompletableFuture().join().get();
            System.out.println("created orders: " + created);

            // Of the three orders above, the two with paid "false" are 12.50 for Alice and 5.00
            // for Bob, so the descending sort on amount would list 12.50 first; "_customer.name"
            // asks for the related customer's name in the "_rel.field" form.
            ExpQuery unpaid = new ExpQuery()
                .filters(ExpCondition.call(ExpOperator.EQUALS, ExpField.field("paid"), ExpValue.from("false")))
                .project(Arrays.<ExpNode>asList(ExpField.field("amount"), ExpField.field("_customer.name")))
                .sort(ExpSort.init().withSort("amount", "desc"))
                .range(1, 10);
            for (Record record : facade.query(order, unpaid, ctx).toCompletableFuture().join().get().getRows()) {
                System.out.println("unpaid order " + record.toMap(null));
            }

            // Needs at least one order to exist, which the three created above provide; that row's
            // id is then updated, read back and deleted.
            Record first = facade.query(order, new ExpQuery().range(1, 1), ctx).toCompletableFuture().join().get().getRows().get(0);
            System.out.println("updated rows: " + facade.updateById(order, first.getId(), body("paid", "true"), ctx)
                .toCompletableFuture().join().get());
            System.out.println("after update " + facade.findOneById(order, first.getId(), ctx).toCompletableFuture().join().get().toMap(null));

            System.out.println("deleted rows: " + facade.deleteOne(order, first.getId(), ctx).toCompletableFuture().join().get());
            // An empty ExpQuery has no filter, so every remaining order is counted; unlike the
            // calls above, the count's future is printed without get().
            System.out.println("orders left: " + facade.count(order, new ExpQuery(), ctx).toCompletableFuture().join());
        } finally {
            context.close();
            engine.stop();
        }
        // the update service's scheduler and the facade's pool have no stop hook
        System.exit(0);
    }

    /**
     * Pairs up alternate arguments, keys at even indices cast to String and values after them, so
     * body("paid", "true") gives {paid=true}. An odd number of arguments fails on the last key, a
     * non-String key fails the cast, and a repeated key keeps its later value.
     */
    private static Map<String, Object> body(Object... keyValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return body;
    }
}
