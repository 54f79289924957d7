/*
 * Checks metadata preparation through the running SDK: modules are pushed through the MetadataFeed
 * bean, the CurrentUpdateService maps are polled until a module code leaves the current map or
 * appears in the fatal map, and the facade's load is checked for the delivered field names.
 * Delivery and preparation finish asynchronously, so every check that depends on them goes through
 * await instead of asserting once. The last test builds its own CurrentUpdateServiceImpl with a
 * list as its event sink, so it can call saveUpdateModule, recordResults and retry directly and
 * watch for the prepared event.
 */
package com.calnelor.ultraman.oqsengine.sdk.metadata;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.pojo.error.ERROR;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.config.AuthConfig;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.impl.CurrentUpdateServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.stub.metadata.MetadataFeed;

import io.vavr.Tuple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.oqsengine.sdk.SdkTestSupport.*;
import static com.calnelor.ultraman.oqsengine.sdk.metadata.MetadataTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Preparing entity classes on the engine, module retries, the prepared event and the metadata cache refresh.
 */
class PrepareTest {

    /**
     * Loads the class metadata that the tests assert on, after each module version has been
     * prepared.
     */
    private final EntityFacadeImpl facade = bean(EntityFacadeImpl.class);

    /**
     * Exposes the current and fatal module maps that the await conditions poll.
     */
    private final CurrentUpdateService updates = bean(CurrentUpdateService.class);

    /**
     * Polls every 100 ms and fails with "timed out" once 20000 ms have passed. The deadline is
     * only checked after a false result, so a condition that already holds returns at once without
     * sleeping.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            sleep(100);
        }
    }

    /**
     * The two fields share the code "x" but have different types, which the tests expect the
     * engine to refuse with VALIDATION_ERROR. Field ids derive from the class id: for example, id
     * 42 gives fields 420 and 421.
     */
    private static EntityClass invalid(long id, String code) {
        return EntityClass.builder().id(id).code(code).fields(Arrays.asList(
            new EntityField(id * 10, "x", FieldType.STRING), new EntityField(id * 10 + 1, "x", FieldType.LONG))).build();
    }

    /** Breaks when a delivered module version does not reach the cached metadata once prepared. */
    @Test
    void preparedModuleRefreshesTheMetadataCache() {
        MetadataFeed feed = bean(MetadataFeed.class);
        long id = newId();
        String code = "prep" + tag();
        // The module code leaving the current map is the signal that version 1.0.0 finished
        // preparing, so load can be asserted directly afterwards.
        feed.deliver(module(code, "1.0.0", thing(id, code, "", "a")));
        await(() -> !updates.showCurrentModule().containsKey(code));
        assertEquals("a", names(facade.load(String.valueOf(id), "")));
        // Version 1.1.0 adds field "b". The load is polled rather than asserted once because the
        // cached class changes only after the new version is prepared.
        feed.deliver(module(code, "1.1.0", thing(id, code, "", "a", "b")));
        await(() -> "a,b".equals(names(facade.load(String.valueOf(id), ""))));
        // Waits until the second version has also left the current map.
        await(() -> !updates.showCurrentModule().containsKey(code));
    }

    /** Breaks when a module holding a class the engine refuses does not end among the fatal modules. */
    @Test
    void invalidModuleBecomesFatal() {
        String code = "bad" + tag();
        // One valid class (code suffixed "ok") and one invalid class share the module, so a single
        // refused class is enough to make the whole module fatal.
        bean(MetadataFeed.class).deliver(module(code, "1.0.0", thing(newId(), code + "ok", "", "a"), invalid(newId(), code)));
        await(() -> updates.showFatalModule().containsKey(code));
        // Fatal entries hold "version:errorOrdinal", here "1.0.0:" followed by the ordinal of
        // VALIDATION_ERROR.
        assertEquals("1.0.0:" + ERROR.VALIDATION_ERROR.ordinal(), updates.showFatalModule().get(code));
        // A fatal module must not also stay among the current modules.
        assertFalse(updates.showCurrentModule().containsKey(code));
    }

    /** Breaks when prepare (facade, service) does not answer OK, or VALIDATION_ERROR for an invalid class. */
    @Test
    void prepareAnswersOkOrValidationError() {
        String code = "p" + tag();
        assertEquals(OperationResult.Code.OK, join(facade.prepare(thing(newId(), code, "", "a"))).getCode());
        // The service path reports a refusal as FAILED and carries the error's ordinal in
        // affectedRow rather than a row count.
        OperationResult refused = join(bean(EntityServiceImpl.class).prepare(invalid(newId(), code + "x")));
        assertEquals(OperationResult.Code.FAILED, refused.getCode());
        assertEquals(ERROR.VALIDATION_ERROR.ordinal(), refused.getAffectedRow());
    }

    /** Breaks when a module saved before its results cannot be shown and retried, then announced once clean. */
    @Test
    void moduleSavedBeforeItsResultsIsShownAndRetried() {
        // The list is a CopyOnWriteArrayList, so await can read it while the service may add the
        // event from another thread.
        List<Object> events = new CopyOnWriteArrayList<>();
        // Uses empty auth values and events::add as the publisher, so every event this instance
        // sends ends up in the list.
        CurrentUpdateServiceImpl service = new CurrentUpdateServiceImpl(bean(EntityServiceClient.class), new AuthConfig("", ""), events::add);
        String code = "late" + tag();
        EntityClass entityClass = thing(newId(), code, "", "a");
        ModuleUpResult module = module(code, "1.0.0", entityClass);
        // Saving before any results exist is enough to list the module as current.
        service.saveUpdateModule(module);
        assertTrue(service.showCurrentModule().containsKey(code));
        service.retry(module);
        // An EXCEPTION result is recorded for the module's only class between the two retries. The
        // test then expects the last retry to end with the module announced and no longer current.
        service.recordResults(module, Arrays.asList(Tuple.of(IEntityClassHelper.toEntityUp(entityClass),
            OperationResult.newBuilder().setCode(OperationResult.Code.EXCEPTION).build())));
        service.retry(module);
        await(() -> !events.isEmpty());
        // The cast fails the test if the first event is not a MetadataModulePreparedEvent. The
        // event must carry this module's code.
        assertEquals(code, ((MetadataModulePreparedEvent) events.get(0)).getResult().getCode());
        // This instance only ever saw this one module, so once it is announced the current map is
        // empty.
        assertTrue(service.showCurrentModule().isEmpty());
    }
}
