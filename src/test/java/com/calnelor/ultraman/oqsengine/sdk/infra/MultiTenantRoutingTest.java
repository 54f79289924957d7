package com.calnelor.ultraman.oqsengine.sdk.infra;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.CUSTOMER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.bean;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.context;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.engine;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.sleep;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import akka.actor.ActorSystem;
import akka.grpc.GrpcClientSettings;
import akka.stream.ActorMaterializer;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.EventFacade;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceExecutor;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceMultiTenantExecutor;
import com.calnelor.ultraman.oqsengine.sdk.service.core.tenant.MultiTenantConfig;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.impl.TenantContextProfile;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionalEventPool;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.calnelor.ultraman.oqsengine.sdk.transactional.impl.DefaultTransactionManager;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineServer;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.junit.jupiter.api.Test;

class MultiTenantRoutingTest {

    private static EntityServiceClient client(int port, List<String> calls) {
        ClientInterceptor recorder = new ClientInterceptor() {
            @Override
            public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions options, Channel next) {
                calls.add(method.getFullMethodName().replaceAll(".*/", ""));
                return next.newCall(method, options);
            }
        };
        ActorSystem system = bean(ActorSystem.class);
        GrpcClientSettings settings = GrpcClientSettings.connectToServiceAt("127.0.0.1", port, system)
            .withTls(false).withChannelBuilderOverrides(builder -> builder.intercept(recorder));
        return EntityServiceClient.create(settings, bean(ActorMaterializer.class), system.dispatcher());
    }

    private static OperationResult build(EntityServiceMultiTenantExecutor multi, ContextService cs, long id) {
        OperationResult built = join(multi.build(CUSTOMER, Collections.emptyList(), null,
            cs.get(ContextKeys.StringKeys.TRANSACTION_KEY), "p2", id, Collections.emptyList()));
        assertEquals(OperationResult.Code.OK, built.getCode(), built.getMessage());
        return built;
    }

    private static int rows(EntityServiceMultiTenantExecutor multi, long id, String profile) {
        EntityUp row = EntityUp.newBuilder().setId(CUSTOMER.id()).setCode(CUSTOMER.code()).setObjId(id).build();
        return join(multi.selectOne(row, null, null, profile)).getQueryResultCount();
    }

    /** Breaks when calls do not reach the engine of their profile, an unknown profile does not fall back to "_default" (or passes in strict mode), prepare skips an engine, or a transaction does not follow its profile's engine. */
    @Test
    void routesByProfileWithFallbackStrictModeAndPrepareFanOut() throws Throwable {
        EngineServer second = EngineServer.start("127.0.0.1", 0);
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> other = new CopyOnWriteArrayList<>();
        EntityServiceClient firstClient = client(engine().port(), first);
        EntityServiceClient otherClient = client(second.port(), other);
        try {
            Map<String, EntityServiceExecutor> executors = new LinkedHashMap<>();
            executors.put("_default", new EntityServiceExecutor(firstClient, null));
            executors.put("p2", new EntityServiceExecutor(otherClient, null));
            MultiTenantConfig config = new MultiTenantConfig();
            EntityServiceMultiTenantExecutor multi = new EntityServiceMultiTenantExecutor(executors, config);
            EntityUp row = EntityUp.newBuilder().setId(CUSTOMER.id()).setCode(CUSTOMER.code()).setObjId(1).build();

            OperationResult built = join(multi.build(CUSTOMER, Collections.emptyList(), null, null, "p2", null, Collections.emptyList()));
            assertEquals(OperationResult.Code.OK, built.getCode());
            join(multi.selectOne(row, null, null, "elsewhere"));
            assertEquals(Collections.singletonList("build"), other);
            assertEquals(Collections.singletonList("selectOne"), first);

            join(multi.prepare(IEntityClassHelper.toEntityUp(CUSTOMER)));
            for (int i = 0; i < 50 && other.size() < 2; i++) {
                sleep(100);
            }
            assertEquals(Arrays.asList("selectOne", "prepare"), first);
            assertEquals(Arrays.asList("build", "prepare"), other);

            config.setStrict(true);
            assertThrows(RuntimeException.class, () -> multi.selectOne(row, null, null, "elsewhere"));
            join(multi.selectOne(row, null, null, "p2"));
            assertEquals(Arrays.asList("build", "prepare", "selectOne"), other);

            // transactions under profile p2 begin, commit and roll back on p2's engine
            ContextService cs = bean(ContextService.class);
            DefaultTransactionManager tm = new DefaultTransactionManager(multi, cs, new TenantContextProfile(cs),
                new TransactionalEventPool(context().getBean("executorService", ExecutorService.class), bean(EventFacade.class)));
            long kept = System.nanoTime();
            cs.fromMap(Collections.singletonMap(ContextKeys.StringKeys.TENANTCODE_KEY.name(), "p2"));
            try {
                tm.transactionExecution(Propagation.REQUIRED, -1, "", null, null, () -> build(multi, cs, kept));
                assertThrows(IllegalStateException.class, () -> tm.transactionExecution(Propagation.REQUIRED, -1, "", null, null, () -> {
                    build(multi, cs, kept + 1);
                    throw new IllegalStateException("roll back");
                }));
            } finally {
                cs.clear();
            }
            assertEquals(Arrays.asList(1, 0, 0, 0), Arrays.asList(rows(multi, kept, "p2"), rows(multi, kept, "_default"),
                rows(multi, kept + 1, "p2"), rows(multi, kept + 1, "_default")));
        } finally {
            firstClient.close();
            otherClient.close();
            second.stop();
        }
    }
}
