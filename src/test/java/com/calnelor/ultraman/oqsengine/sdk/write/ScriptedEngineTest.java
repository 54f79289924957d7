/*
 * Runs the SDK against an in-process gRPC engine served over HTTP/2 whose answers the tests can
 * script. This covers paths a plain engine does not readily produce: formula context, batch
 * windowing, fallback when buildMulti is unimplemented, rollback after a refused write, and the
 * mapping of engine statuses. start binds the stub on a free local port and builds a Spring
 * context aimed at it, and each test then reaches the engine through facade() or provider(). The
 * engine and its flags are static and shared, so tests that set a flag or a canned answer reset it
 * in a finally block.
 */
package com.calnelor.ultraman.oqsengine.sdk.write;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.LINE;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.ORDER;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.body;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.join;
import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import akka.actor.ActorSystem;
import akka.grpc.GrpcServiceException;
import akka.grpc.javadsl.Metadata;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.Http;
import akka.http.javadsl.ServerBinding;
import akka.http.javadsl.UseHttp2;
import akka.stream.Materializer;
import akka.stream.SystemMaterializer;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldConfig;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Formula;
import com.calnelor.ultraman.oqsengine.sdk.EntityMultiUp;
import com.calnelor.ultraman.oqsengine.sdk.EntityServicePowerApiHandlerFactory;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport;
import com.calnelor.ultraman.oqsengine.sdk.ValueUp;
import com.calnelor.ultraman.oqsengine.sdk.exception.OptimizeConflictException;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsMutationProvider;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.Propagation;
import com.calnelor.ultraman.oqsengine.stub.engine.EngineService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.ConfigFactory;

import io.grpc.Status;
import io.vavr.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ScriptedEngineTest {

    /**
     * Entity used by the formula test. total is a formula over qty and rate, and all is a formula
     * with an empty argument list; both use calculateType 2.
     */
    static final EntityClass PRICED = EntityClass.builder().id(900).code("priced").fields(Arrays.asList(
        new EntityField(9000, "id", FieldType.LONG, new FieldConfig().identifie(true), null),
        new EntityField(9001, "qty", FieldType.LONG),
        new EntityField(9002, "total", FieldType.DECIMAL,
            new FieldConfig().calculateType(2).formula(new Formula(Arrays.asList("qty", "rate"))), null),
        new EntityField(9003, "all", FieldType.STRING,
            new FieldConfig().calculateType(2).formula(new Formula(Collections.<String>emptyList())), null))).build();

    /**
     * Wraps the stub engine so that it records what it receives and lets a test override answers
     * per RPC. The fields are concurrent collections or volatile because the RPCs run on the actor
     * system's threads while the test thread sets and reads them.
     */
    static class ScriptedEngine extends EngineService {
        /**
         * Every EntityUp passed to build, in arrival order. The formula test reads the last one.
         */
        final List<EntityUp> built = new CopyOnWriteArrayList<>();
        /**
         * Value count of each buildMulti call, for example 1000 then 1 for 1001 bodies.
         */
        final List<Integer> windows = new CopyOnWriteArrayList<>();
        /**
         * Fixed answers keyed by RPC name (build, buildMulti, replace, remove). When an answer is
         * present, the real stub is not called.
         */
        final Map<String, OperationResult> canned = new ConcurrentHashMap<>();
        /**
         * When set, buildMulti fails with gRPC UNIMPLEMENTED.
         */
        volatile boolean unimplemented;
        /**
         * When set, buildMulti replies without its query result.
         */
        volatile boolean idsOnly;
        /**
         * Value that makes build return FAILED when any field carries it. null turns this off,
         * because equals(null) is false.
         */
        volatile String refused;

        ScriptedEngine(Materializer materializer) {
            super(materializer);
        }

        /**
         * Returns the canned answer for rpc if there is one. The real call is wrapped in a
         * Supplier so it runs only when nothing is canned.
         */
        CompletionStage<OperationResult> or(String rpc, Supplier<CompletionStage<OperationResult>> real) {
            OperationResult set = canned.get(rpc);
            return set != null ? CompletableFuture.completedFuture(set) : real.get();
        }

        @Override
        public CompletionStage<OperationResult> build(EntityUp in, Metadata metadata) {
            // Recorded before the refusal check, so refused bodies also appear in built.
            built.add(in);
            if (in.getValuesList().stream().anyMatch(v -> v.getValue().equals(refused))) {
                // The message becomes "refused " followed by the refused value, which the rollback
                // test expects as the cause.
                return CompletableFuture.completedFuture(result(OperationResult.Code.FAILED, "FAILED").toBuilder()
                    .setMessage("refused " + refused).build());
            }
            return or("build", () -> super.build(in, metadata));
        }

        @Override
        public CompletionStage<OperationResult> buildMulti(EntityMultiUp in, Metadata metadata) {
            // The window size is recorded before the unimplemented check, so calls that force a
            // fallback still leave a trace.
            windows.add(in.getValuesCount());
            if (unimplemented) {
                // Fails the returned future instead of throwing, so the error travels through the
                // completion stage as an asynchronous failure.
                CompletableFuture<OperationResult> failed = new CompletableFuture<>();
                failed.completeExceptionally(new GrpcServiceException(Status.UNIMPLEMENTED.withDescription("Method not found: buildMulti")));
                return failed;
            }
            // idsOnly is applied after the canned lookup, so it strips a canned answer as well.
            return or("buildMulti", () -> super.buildMulti(in, metadata))
                .thenApply(r -> idsOnly ? r.toBuilder().clearQueryResult().build() : r);
        }

        @Override
        public CompletionStage<OperationResult> replace(EntityUp in, Metadata metadata) {
            return or("replace", () -> super.replace(in, metadata));
        }

        @Override
        public CompletionStage<OperationResult> remove(EntityUp in, Metadata metadata) {
            return or("remove", () -> super.remove(in, metadata));
        }
    }

    static ActorSystem system;
    static ScriptedEngine engine;
    static AnnotationConfigApplicationContext lib;

    @BeforeAll
    static void start() {
        // HTTP/2 is switched on for the gRPC server; the rest of the configuration falls back to
        // the loaded defaults.
        system = ActorSystem.create("scripted", ConfigFactory.parseString("akka.http.server.preview.enable-http2 = on")
            .withFallback(ConfigFactory.load()));
        Materializer materializer = SystemMaterializer.get(system).materializer();
        engine = new ScriptedEngine(materializer);
        // Port 0 lets the OS choose a free port. join blocks until the server is bound, so the
        // port read next is the real one.
        ServerBinding binding = Http.get(system).bindAndHandleAsync(EntityServicePowerApiHandlerFactory.create(engine, system),
            ConnectHttp.toHost("127.0.0.1", 0, UseHttp2.always()), materializer).toCompletableFuture().join();
        // The SDK context is built against that port, so its beans talk to this scripted engine.
        lib = SdkTestSupport.withModule(SdkTestSupport.newContext(binding.localAddress().getPort(),
            Collections.<String, Object>emptyMap()));
    }

    @AfterAll
    static void stop() {
        // Closes the SDK beans first, then terminates the actor system that hosts the engine.
        lib.close();
        system.terminate();
    }

    static EntityFacadeImpl facade() {
        return lib.getBean(EntityFacadeImpl.class);
    }

    static OqsMutationProvider provider() {
        return lib.getBean(OqsMutationProvider.class);
    }

    /**
     * Counts rows of ec whose tag field equals tag.
     */
    static int count(IEntityClass ec, String tag) {
        return join(facade().count(ec, ExpFactory.createFrom(Tuple.of("tag", tag)), new HashMap<>()));
    }

    /**
     * Builds a canned answer whose affectedRow is 1 when any id is given and 0 otherwise. For
     * example, result(OK, "HALF_SUCCESS", 55L, 0L, 1L) has affectedRow 1 and ids 55, 0, 1.
     */
    static OperationResult result(OperationResult.Code code, String status, Long... ids) {
        return OperationResult.newBuilder().setCode(code).setOriginStatus(status).setAffectedRow(ids.length > 0 ? 1 : 0)
            .addAllIds(Arrays.asList(ids)).build();
    }

    /** Fails when a formula field's context (its arguments from body then context, or everything) does not reach the engine as contextStr. */
    @Test
    void formulaContextReachesEngine() throws Exception {
        // rate is not a PRICED field, so it can reach the engine only through the context map.
        Map<String, Object> context = new HashMap<>();
        context.put("rate", "0.5");
        // The create must succeed, and its EntityUp is then the last entry in built.
        join(facade().create(PRICED, body("qty", 3L), context)).get();
        // Keeps only values that carry a context string, keyed by field id. toMap would throw if a
        // field id appeared twice.
        Map<Long, String> sent = engine.built.get(engine.built.size() - 1).getValuesList().stream()
            .filter(v -> !v.getContextStr().isEmpty()).collect(Collectors.toMap(ValueUp::getFieldId, ValueUp::getContextStr));
        ObjectMapper mapper = new ObjectMapper();
        // Both formulas expect qty from the body and rate from the context. qty is sent as the
        // Long 3, but Jackson reads 3 back as an Integer, so the expected map uses the int 3.
        Map<String, Object> expected = body("qty", 3, "rate", "0.5");
        assertEquals(expected, mapper.readValue(sent.get(9002L), Map.class));
        // all lists no arguments yet receives the same map, so an empty argument list means the
        // whole body plus context.
        assertEquals(expected, mapper.readValue(sent.get(9003L), Map.class));
    }

    /** Fails when createMulti stops cutting windows of 1000, or counts only echoed rows instead of the engine's created count. */
    @Test
    void batchWindowsAndCount() {
        // Clears window sizes left by earlier tests, since the engine is shared.
        engine.windows.clear();
        // With idsOnly set, the reply has no query result, so the total of 1001 must come from the
        // engine's created count.
        engine.idsOnly = true;
        try {
            assertEquals(1001, (int) join(facade().createMulti(LINE,
                IntStream.range(0, 1001).mapToObj(i -> body("qty", (long) i)), new HashMap<>())).get());
            // 1001 bodies go out as a window of 1000 followed by a window of 1.
            assertEquals(Arrays.asList(1000, 1), engine.windows);
        } finally {
            // Reset so later tests get full buildMulti replies.
            engine.idsOnly = false;
        }
    }

    /** Fails when batchCreate, inside a transaction or not, does not fall back to one create per body on UNIMPLEMENTED buildMulti. */
    @Test
    void batchCreateFallsBackOneByOne() throws Throwable {
        String tag = tag();
        ContextService contextService = lib.getBean(ContextService.class);
        // buildMulti now fails with UNIMPLEMENTED, forcing the one-by-one fallback.
        engine.unimplemented = true;
        try {
            // Runs once inside a REQUIRED transaction, passing the current context from
            // contextService, and once without one. Each call must return its body count as a
            // string.
            assertEquals("3", lib.getBean(OqsTransactionManager.class).transactionExecution(Propagation.REQUIRED, -1, "t", null, null,
                () -> provider().batchCreate(LINE, Collections.nCopies(3, body("tag", tag)), contextService.getAll())));
            assertEquals("2", provider().batchCreate(LINE, Collections.nCopies(2, body("tag", tag)), new HashMap<>()));
        } finally {
            engine.unimplemented = false;
        }
        // Counted after the flag is reset: 3 plus 2 bodies gives 5.
        assertEquals(5, count(LINE, tag));
    }

    /** Fails when the one-by-one fallback of batchCreate without a caller transaction creates outside its own, so a refused body leaves the earlier ones stored. */
    @Test
    void batchCreateFallbackRollsBackOnARefusedBody() {
        String tag = tag();
        engine.unimplemented = true;
        // The second body's tag equals the refused value, so build fails on it after the first
        // body has been created.
        engine.refused = "refused " + tag;
        try {
            // The engine's message, "refused " plus the refused value, must surface as the cause
            // of the thrown exception.
            assertEquals("refused " + engine.refused, assertThrows(RuntimeException.class, () -> provider().batchCreate(LINE,
                Arrays.asList(body("tag", tag), body("tag", engine.refused)), new HashMap<>())).getCause().getMessage());
        } finally {
            engine.unimplemented = false;
            engine.refused = null;
        }
        // No row with the first tag remains, so the first create was rolled back together with the
        // refused one.
        assertEquals(0, count(LINE, tag));
    }

    /** Fails when the mutation provider maps HALF_SUCCESS, CONFLICT or another failure of the engine to the wrong answer. */
    @Test
    void providerMapsEngineStatus() {
        // A real line is created before any answer is canned, giving the updates below an id to
        // target.
        long id = join(facade().create(LINE, body("qty", 1L), new HashMap<>())).get();
        // Canned build answer: OK but HALF_SUCCESS with ids 55, 0 and 1. create is expected to
        // return the first id, 55.
        engine.canned.put("build", result(OperationResult.Code.OK, "HALF_SUCCESS", 55L, 0L, 1L));
        engine.canned.put("buildMulti", result(OperationResult.Code.OK, "HALF_SUCCESS", 2L));
        // The provider's update is answered through the replace RPC. HALF_SUCCESS with ids 0 and 2
        // must yield "1", the affected row count, not an id.
        engine.canned.put("replace", result(OperationResult.Code.OK, "HALF_SUCCESS", 0L, 2L));
        try {
            assertEquals("55", provider().create(LINE, body("qty", 2L), new HashMap<>()));
            assertEquals("2", provider().batchCreate(LINE, Collections.nCopies(2, body("qty", 2L)), new HashMap<>()));
            assertEquals("1", provider().update(LINE, id, body("qty", 2L), new HashMap<>()));
            // A FAILED answer with CONFLICT must become OptimizeConflictException.
            engine.canned.put("replace", result(OperationResult.Code.FAILED, "CONFLICT"));
            assertThrows(OptimizeConflictException.class, () -> provider().update(LINE, id, body("qty", 2L), new HashMap<>()));
            // Any other failure must throw a RuntimeException that is not an
            // OptimizeConflictException.
            engine.canned.put("replace", result(OperationResult.Code.EXCEPTION, "EXCEPTION"));
            assertFalse(assertThrows(RuntimeException.class, () -> provider().update(LINE, id, body("qty", 2L), new HashMap<>()))
                instanceof OptimizeConflictException);
        } finally {
            // Clears canned answers so later tests reach the real stub.
            engine.canned.clear();
        }
    }

    /** Fails when a failing main delete (CONFLICT) does not roll back the cascade delete of its "lines" children. */
    @Test
    void failedCascadeDeleteRollsBack() {
        String tag = tag();
        long order = join(facade().create(ORDER, body("tag", tag), new HashMap<>())).get();
        // Two lines are linked to the order through lines.id.
        join(facade().createMulti(LINE, Collections.nCopies(2, body("lines.id", order, "tag", tag)), new HashMap<>()));
        Map<String, Object> cascade = new HashMap<>();
        // relations set to lines in the context makes delete cascade into those lines.
        cascade.put("relations", "lines");
        // Every remove call answers FAILED with CONFLICT while this canned answer is set.
        engine.canned.put("remove", result(OperationResult.Code.FAILED, "CONFLICT"));
        try {
            assertThrows(OptimizeConflictException.class, () -> provider().delete(ORDER, order, cascade));
        } finally {
            engine.canned.clear();
        }
        // Both lines still count under the tag after the failed delete.
        assertEquals(2, count(LINE, tag));
    }
}
