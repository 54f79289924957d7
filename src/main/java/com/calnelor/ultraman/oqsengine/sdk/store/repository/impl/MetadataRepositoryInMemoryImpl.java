package com.calnelor.ultraman.oqsengine.sdk.store.repository.impl;

import com.calnelor.ultraman.metadata.grpc.ModuleUpResult;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.DictService;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.util.VersionUtils;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import io.vavr.Tuple;
import io.vavr.Tuple3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every saved version of every metadata module in memory and answers entity class and
 * dictionary lookups from them.
 * Without a version the newest version of each module answers, with a version the module version
 * equal to it. Of the variants of one class the one of the asked profile wins, else the base one
 * (profile ""). A tenant or app id is compared only when both the saved and the asked one are
 * non-empty.
 */
public class MetadataRepositoryInMemoryImpl implements MetadataRepository, DictService {

    private Logger logger = LoggerFactory.getLogger(MetadataRepositoryInMemoryImpl.class);

    /**
     * (tenant, appId, module code) -> numeric version -> module.
     */
    private final Map<Tuple3<String, String, String>, NavigableMap<Integer, ModuleUpResult>> modules = new ConcurrentHashMap<>();

    /**
     * Adds a module version; saving the same version again replaces it.
     */
    public void save(ModuleUpResult module, String tenant, String appId) {
        // A null tenant or appId is stored as "", which then matches every asked tenant or app.
        Tuple3<String, String, String> key =
                Tuple.of(StringUtils.defaultString(tenant), StringUtils.defaultString(appId), module.getCode());
        // Keyed by the numeric version, so versions sort numerically and lastEntry is the newest;
        // two version strings with the same number replace each other.
        modules.computeIfAbsent(key, k -> new ConcurrentSkipListMap<>())
                .put(VersionUtils.toVersionInt(module.getVersion()), module);
        logger.info("[Meta]Saved module {} {} for {}:{}", module.getCode(), module.getVersion(), tenant, appId);
    }

    @Override
    public Optional<IEntityClass> load(String tenant, String appId, String boId, String profile) {
        return load(tenant, appId, boId, profile, null);
    }

    @Override
    public Optional<IEntityClass> load(String tenant, String appId, String boId, String profile, String version) {
        // A boId that is not a decimal long throws NumberFormatException.
        long id = Long.parseLong(boId);
        return first(tenant, appId, version, profile, x -> x.id() == id);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String tenant, String appId, String code, String profile) {
        return loadByCode(tenant, appId, code, profile, null);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String tenant, String appId, String code, String profile, String version) {
        return first(tenant, appId, version, profile, x -> Objects.equals(x.code(), code));
    }

    @Override
    public List<IEntityClass> findSubEntitiesByCode(String tenantId, String appCode, String boCode, String profile) {
        return findSubEntitiesByCode(tenantId, appCode, boCode, profile, null);
    }

    @Override
    public List<IEntityClass> findSubEntitiesByCode(String tenantId, String appCode, String boCode, String profile, String version) {
        return classes(tenantId, appCode, version, profile).stream()
                .filter(x -> x.extendEntityClass() != null && Objects.equals(x.extendEntityClass().code(), boCode))
                .collect(Collectors.toList());
    }

    @Override
    public List<IEntityClass> findAllEntities(String profile) {
        // An empty tenant and app match every saved module.
        return classes("", "", null, profile);
    }

    /**
     * The items of a dictionary in the newest module versions; a null code gives all of them,
     * else the items whose value is the code.
     */
    @Override
    public List<DictItem> findDictItems(String dictId, String code) {
        // The first answering module that holds this dictionary decides; later modules are not
        // looked at, even if they hold the same dictionary.
        for (ModuleUpResult module : modules("", "", null)) {
            Map<String, List<DictItem>> dicts = module.getDicts();
            List<DictItem> items = dicts == null ? null : dicts.get(dictId);
            if (items != null) {
                return items.stream()
                        .filter(x -> code == null || code.equals(x.getValue()))
                        .collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }

    private Optional<IEntityClass> first(String tenant, String appId, String version, String profile,
                                         Predicate<IEntityClass> predicate) {
        return classes(tenant, appId, version, profile).stream().filter(predicate).findFirst();
    }

    /**
     * One variant per class id of the answering module versions: the asked profile's, else the
     * base one; classes with neither are left out.
     */
    private List<IEntityClass> classes(String tenant, String appId, String version, String profile) {
        String askedProfile = StringUtils.defaultString(profile);
        // Insertion-ordered: a class keeps the place of its first variant even when a profiled one
        // replaces it.
        Map<Long, IEntityClass> chosen = new LinkedHashMap<>();
        for (ModuleUpResult module : modules(tenant, appId, version)) {
            if (module.getEntityClasses() == null) {
                continue;
            }
            for (IEntityClass entityClass : module.getEntityClasses()) {
                String classProfile = StringUtils.defaultString(entityClass.profile());
                if (classProfile.isEmpty()) {
                    // A base variant never replaces an earlier one, so a profiled variant met in
                    // an earlier module stays.
                    chosen.putIfAbsent(entityClass.id(), entityClass);
                } else if (classProfile.equals(askedProfile)) {
                    // The asked profile overrides a base variant, and between two profiled
                    // variants with the same id the later module wins; other profiles are skipped.
                    chosen.put(entityClass.id(), entityClass);
                }
            }
        }
        return new ArrayList<>(chosen.values());
    }

    /**
     * Per module code, the newest version saved for a matching tenant and app, or, with a
     * version, the one equal to it.
     */
    private List<ModuleUpResult> modules(String tenant, String appId, String version) {
        Integer wanted = StringUtils.isEmpty(version) ? null : VersionUtils.toVersionInt(version);
        Map<String, Map.Entry<Integer, ModuleUpResult>> byCode = new LinkedHashMap<>();
        modules.forEach((key, versions) -> {
            if (matches(tenant, key._1()) && matches(appId, key._2())) {
                // floorEntry gives the nearest lower version when the wanted one is missing, and
                // the equality check below drops it. Example: saved 3 and 5, asked 4: this key
                // gives no module.
                Map.Entry<Integer, ModuleUpResult> found = wanted == null ? versions.lastEntry() : versions.floorEntry(wanted);
                if (found != null && (wanted == null || found.getKey().equals(wanted))) {
                    // One code can match under several keys, e.g. a tenant's own key and the ""
                    // tenant key; the higher version wins, and on a tie the first one met.
                    byCode.merge(key._3(), found, (a, b) -> a.getKey() >= b.getKey() ? a : b);
                }
            }
        });
        return byCode.values().stream().map(Map.Entry::getValue).collect(Collectors.toList());
    }

    private boolean matches(String asked, String saved) {
        // Saved parts are never null because save stores "", so an empty saved tenant or app
        // matches any asked one.
        return StringUtils.isEmpty(asked) || saved.isEmpty() || asked.equals(saved);
    }
}
