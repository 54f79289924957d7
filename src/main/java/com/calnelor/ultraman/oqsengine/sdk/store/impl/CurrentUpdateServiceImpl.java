/*
 * Tracks modules whose entities still have to be prepared and retries them every five seconds on
 * one background thread until each module is done or fails fatally. A module is keyed by its code
 * plus its version turned into an integer. Three maps share that key: mapping holds modules in
 * progress, lists holds their pending entity/result pairs, and fatalList holds modules dropped
 * after a fatal error code. recordResults registers the work and schedule calls retry for each
 * module in mapping. When an entity succeeds, retry's async completion calls clean, which
 * publishes a prepared event once nothing is left; a fatal code calls fatal instead.
 */
package com.calnelor.ultraman.oqsengine.sdk.store.impl;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.error.ERROR;
import com.calnelor.ultraman.oqsengine.sdk.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.EntityUp;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.config.AuthConfig;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.sdk.util.VersionUtils;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;

public class CurrentUpdateServiceImpl implements CurrentUpdateService {
    private EntityService entityService;
    private ApplicationEventPublisher applicationPublisher;
    private AuthConfig config;
    private Logger logger = LoggerFactory.getLogger(CurrentUpdateService.class);

    /**
     * Modules still in progress. schedule retries exactly the modules in this map, so removing a
     * key stops its retries.
     */
    Map<Tuple2<String, Integer>, ModuleUpResult> mapping = new ConcurrentHashMap<>();

    /**
     * Modules removed by fatal, each paired with the error code that triggered it.
     */
    Map<Tuple2<String, Integer>, Tuple2<ModuleUpResult, Integer>> fatalList = new ConcurrentHashMap<>();


    /**
     * Entity/result pairs still to prepare for each module. clean replaces the stored list with a
     * shorter copy rather than editing it.
     */
    Map<Tuple2<String, Integer>, List<Tuple2<EntityUp, OperationResult>>> lists = new ConcurrentHashMap<>();

    /**
     * A single thread, so two scheduled passes never run at the same time.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    public CurrentUpdateServiceImpl(EntityService entityService, AuthConfig config, ApplicationEventPublisher applicationPublisher) {
        this.entityService = entityService;
        this.applicationPublisher = applicationPublisher;
        this.config = config;
        // The first pass runs after 2 seconds and then every 5 seconds; a late pass delays the
        // next rather than overlapping it.
        scheduledExecutorService.scheduleAtFixedRate(() -> schedule(), 2, 5, TimeUnit.SECONDS);
    }

    /**
     * Shares this instance's lock with clean and fatal, so async completions that finish during a
     * pass wait until the pass returns.
     */
    synchronized void schedule() {
        Set<Map.Entry<Tuple2<String, Integer>, ModuleUpResult>> entries = mapping.entrySet();
        entries.stream().forEach(x -> retry(x.getValue()));
    }

    /**
     * Registers only the module; it has no entities to retry until recordResults stores them.
     */
    public void saveUpdateModule(ModuleUpResult result) {
        mapping.put(getTuple(result), result);
    }

    /**
     * A later call for the same code and version replaces both the pending list and the stored
     * module.
     */
    public void recordResults(ModuleUpResult result, List<Tuple2<EntityUp, OperationResult>> reps) {
        Tuple2<String, Integer> key = getTuple(result);
        lists.put(key, reps);
        mapping.put(key, result);
    }

    /**
     * Drops one matching pair from a copy of the pending list. For example, 3 pending with one
     * success leaves 2, which are stored and logged. When the copy is empty and the module is
     * still tracked, the module is removed and the prepared event is published with the configured
     * tenant and app id. The containsKey check keeps a second empty result from publishing again.
     */
    private synchronized void clean(ModuleUpResult result, Tuple2<EntityUp,
        OperationResult> retryTarget) {
        Tuple2<String, Integer> key = getTuple(result);
        List<Tuple2<EntityUp, OperationResult>> pending = lists.get(key);
        List<Tuple2<EntityUp, OperationResult>> mutableList = new ArrayList<>(pending);
        mutableList.remove(retryTarget);
        if (mutableList.size() == 0 && mapping.containsKey(key)) {
            logger.info("module {} {} is clean", result.getCode(), result.getVersion());
            mapping.remove(key);
            applicationPublisher.publishEvent(new MetadataModulePreparedEvent(result, config.getTenant(), config.getAppId()));
        } else {
            logger.warn("module {} {} Left bo {}", result.getCode(), result.getVersion(), mutableList.size());
            lists.put(key, mutableList);
        }
    }

    /**
     * Acts only while the module is still tracked, so repeated fatal results, or fatal results
     * after clean removed the module, change nothing.
     */
    private synchronized void fatal(ModuleUpResult result, int errorCode) {
        Tuple2<String, Integer> key = getTuple(result);
        logger.error("Fatal module {}", result);
        if (mapping.containsKey(key)) {
            mapping.remove(key);
            lists.remove(key);
            fatalList.put(key, Tuple.of(result, errorCode));
        }
    }

    /**
     * Sends every pending entity to prepare without waiting. An OK result goes to clean. A failure
     * whose affected-row value equals the ordinal of REACH_MAX_SLOT or VALIDATION_ERROR goes to
     * fatal. Any other failure leaves the entity pending for the next pass.
     */
    public void retry(ModuleUpResult result) {
        Tuple2<String, Integer> key = getTuple(result);
        List<Tuple2<EntityUp, OperationResult>> pending = lists.getOrDefault(key, Collections.emptyList());
        pending.forEach(x -> {
            CompletionStage<OperationResult> prepare = entityService.prepare(x._1);
            prepare.toCompletableFuture().thenAcceptAsync((newResult) -> {
                if (newResult.getCode() == OperationResult.Code.OK) {
                    clean(result, x);
                } else {
                    if (newResult.getAffectedRow() == ERROR.REACH_MAX_SLOT.ordinal() || newResult.getAffectedRow() == ERROR.VALIDATION_ERROR.ordinal()) {
                        fatal(result, newResult.getAffectedRow());
                    }
                }
            }).exceptionally((throwable -> {
                // Exceptions from prepare or the handlers are printed and swallowed; the entity
                // stays pending.
                throwable.printStackTrace();
                return null;
            }));
        });
    }

    @Override
    public Map<String, String> showFatalModule() {
        Map<String, String> map = new HashMap<>();
        fatalList.entrySet().stream().forEach(entry -> {
            ModuleUpResult moduleUpResult = entry.getValue()._1;
            map.put(moduleUpResult.getCode(),moduleUpResult.getVersion() + ":" + entry.getValue()._2());
        });
        return map;
    }

    @Override
    public Map<String, Object> showCurrentModule() {
        Map<String, Object> map = new HashMap<>();
        mapping.entrySet().stream().forEach(entry -> {
            Tuple2<String, Integer> key = entry.getKey();
            ModuleUpResult value = entry.getValue();
            List<Tuple2<EntityUp, OperationResult>> pending = lists.getOrDefault(key, Collections.emptyList());
            map.put(value.getCode(), pending.stream().map(x -> x._2().getCode()));
        });
        return map;
    }

    /**
     * Two version strings that VersionUtils converts to the same integer produce the same key.
     */
    private Tuple2<String, Integer> getTuple(ModuleUpResult result){
        String code = result.getCode();
        Integer versionNum = VersionUtils.toVersionInt(result.getVersion());
        return Tuple.of(code, versionNum);
    }
}
