package com.calnelor.ultraman.oqsengine.sdk.store.repository;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

/**
 * Tracks metadata modules whose entity classes are being prepared on the engine, until all of
 * them are prepared or the module fails for good.
 */
public interface CurrentUpdateService {

    /**
     * Module code -> "version:errorCode" of the modules that failed for good.
     */
    Map<String, String> showFatalModule();

    /**
     * Module code -> the result codes of its entity classes still pending.
     */
    Map<String, Object> showCurrentModule();

    void saveUpdateModule(ModuleUpResult result);

    /**
     * Records the entity classes of the module with their prepare results; retry prepares them
     * again until every one is OK.
     */
    void recordResults(ModuleUpResult result, List<Tuple2<EntityUp, OperationResult>> reps);

    /**
     * Prepares the module's recorded entity classes again; recordResults describes when this ends.
     */
    void retry(ModuleUpResult result);
}
