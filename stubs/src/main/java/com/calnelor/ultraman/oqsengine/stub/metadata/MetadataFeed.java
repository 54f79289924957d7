// Stand-in for the metadata server's push of modules to the application.
package com.calnelor.ultraman.oqsengine.stub.metadata;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.impl.MetadataRepositoryInMemoryImpl;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the metadata server's push of a module to this application: stores the module,
 * prepares each entity class on the engine and hands the results to the update service, which
 * retries the pending ones and announces the module once all are prepared.
 */
public class MetadataFeed {

    private final Logger logger = LoggerFactory.getLogger(MetadataFeed.class);

    private final MetadataRepositoryInMemoryImpl repository;

    private final EntityServiceClient client;

    private final CurrentUpdateService updateService;

    private final String tenant;

    private final String appId;

    public MetadataFeed(MetadataRepositoryInMemoryImpl repository, EntityServiceClient client,
                        CurrentUpdateService updateService, String tenant, String appId) {
        this.repository = repository;
        this.client = client;
        this.updateService = updateService;
        this.tenant = tenant;
        this.appId = appId;
    }

    /**
     * Delivers the module and waits for the first prepare of each entity class. A prepare call that
     * fails is recorded as an EXCEPTION result, so the update service retries it like any other
     * pending class.
     */
    public void deliver(ModuleUpResult module) {
        repository.save(module, tenant, appId);
        updateService.saveUpdateModule(module);

        List<Tuple2<EntityUp, OperationResult>> results = new ArrayList<>();
        for (IEntityClass entityClass : module.getEntityClasses()) {
            EntityUp entityUp = IEntityClassHelper.toEntityUp(entityClass);
            OperationResult result = client.prepare(entityUp).toCompletableFuture()
                .exceptionally(ex -> {
                    logger.warn("prepare of {} in module {} failed", entityClass.code(), module.getCode(), ex);
                    return OperationResult.newBuilder()
                        .setCode(OperationResult.Code.EXCEPTION)
                        .setMessage(String.valueOf(ex.getMessage()))
                        .build();
                })
                .join();
            results.add(Tuple.of(entityUp, result));
        }
        updateService.recordResults(module, results);
    }
}
