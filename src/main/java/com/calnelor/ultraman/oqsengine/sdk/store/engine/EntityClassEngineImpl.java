/*
 * Resolves entity class metadata by id or code, plus a profile and an optional version. A
 * size-bounded Caffeine loading cache sits in front of the MetadataRepository. A mapping table
 * records the full code-and-id key of each loaded class against the key it was first requested
 * with, so a later lookup by the other identifier reaches the same cached entry. A second cache
 * builds, for each profile and class, a group holding the class's parent chain and all its
 * descendants. Resource paths are walked part by part, moving a current-class pointer through
 * root, related and sub classes while collecting column fields. onEvent clears both caches and the
 * mapping together.
 */
package com.calnelor.ultraman.oqsengine.sdk.store.engine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.ColumnField;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.FieldsResource;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.MainFieldResource;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.RelatedEntityClassResource;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.ResourcePart;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.ResourcePath;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.RootResourcePart;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.dsl.SubEntityClassResource;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc :  Caffeine Real Router Impl.
 */
public class EntityClassEngineImpl implements IEntityClassEngine {

    private Logger logger = LoggerFactory.getLogger(IEntityClassEngine.class);

    private MetadataRepository metadataRepository;

    /**
     * Store Mapping Key Set to reverse index[fast method].
     */
    private Map<UnionKey, UnionKey> mappingKey = new ConcurrentHashMap<>();

    /**
     * (ID OR CODE) OR VERSION -> ENTITY.
     */
    private LoadingCache<UnionKey, IEntityClass> l2Cache;

    /**
     * PROFILE#ENTITY_CLASS -> GROUP.
     */
    private LoadingCache<ProfiledEntityClass, IEntityClassGroup> groupCache;

    /**
     * Both caches hold at most 1000 entries each and are evicted by size. Their loaders run on a
     * cache miss inside get.
     */
    public EntityClassEngineImpl(MetadataRepository metadataRepository) {
        this.metadataRepository = metadataRepository;

        // A loader result of null stores nothing in Caffeine and makes get return null, so unknown
        // classes are not cached and are asked for again on every lookup.
        l2Cache = Caffeine.newBuilder()
                .maximumSize(1000)
                .build(key -> {

                    logger.info("[Meta]Loading Entity {} from meta", key);
                    Optional<IEntityClass> optionalEntity = Optional.empty();
                    // The id takes priority over the code whenever both are set. A non-null
                    // version selects the versioned repository call, and a null version selects
                    // the unversioned one.
                    if (key.id != null) {
                        if (key.version != null) {
                            optionalEntity = metadataRepository.load("", "", String.valueOf(key.id), key.profile, key.version);
                        } else {
                            optionalEntity = metadataRepository.load("", "", String.valueOf(key.id), key.profile);
                        }
                    } else if (key.code != null) {
                        if (key.version != null) {
                            optionalEntity = metadataRepository.loadByCode("", "", key.code, key.profile, key.version);
                        } else {
                            optionalEntity = metadataRepository.loadByCode("", "", key.code, key.profile);
                        }
                    } else {
                        // A key with neither id nor code cannot be loaded.
                        return null;
                    }

                    if (optionalEntity.isPresent()) {
                        IEntityClass entityClass = optionalEntity.get();
                        /**
                         * ADD MAPPING RELATIONSHIP
                         */
                        UnionKey callKey = new UnionKey(key.code, key.id, key.version, key.profile);
                        // The full key carries both the loaded class's own code and id, but it
                        // keeps the requested version and profile. Mappings therefore never cross
                        // versions or profiles.
                        UnionKey fullKey = new UnionKey(entityClass.code(), entityClass.id(), key.version, key.profile);

                        // The full key maps back to the key under which the class is cached. A
                        // later lookup matching the full key by either code or id can then reuse
                        // that entry instead of loading again.
                        mappingKey.put(fullKey, callKey);
                        return entityClass;
                    } else {
                        return null;
                    }
                });

        groupCache = Caffeine.newBuilder()
                .maximumSize(1000)
                .build(key -> {
                    IEntityClass entityClass = key.entityClass;
                    String profile = key.profile;

                    logger.info("[Meta]Construct Reader for Entity {}:{}", entityClass.id(), entityClass.code());
                    return describeInner(entityClass, profile);
                });
    }


    /**
     * Two null keys are equal, and a single null never matches. Otherwise the keys match on equal
     * non-null codes or on equal ids (at least one non-null), and they also need equal versions
     * and profiles. For example, (code A, id 5, no version, profile p) matches (no code, id 5, no
     * version, profile p) through the id.
     */
    private boolean isEquals(UnionKey a, UnionKey b) {
        if (a == null || b == null) {
            return a == null && b == null;
        } else {
            return (((a.code != null && b.code != null) && Objects.equals(a.code, b.code))
                    || (((a.id != null) || b.id != null) && Objects.equals(a.id, b.id)))
                    && Objects.equals(a.version, b.version) && Objects.equals(a.profile, b.profile);
        }
    }

    /**
     * Meet Warn
     * 1. (id or code) profile it's key.
     * 2. so can't use code:v1 to get id:v2.
     *
     * @param callKey call key.
     * @return Optional Result.
     */
    private Optional<IEntityClass> loadByUnionKey(UnionKey callKey) {

        // Fast path: an exact key seen before maps straight to the cache key it was stored under.
        UnionKey inMappingKey = mappingKey.get(callKey);
        Optional<IEntityClass> entityClass;

        if (null == inMappingKey) {
            // Slow path: a linear scan over all mappings using the looser isEquals. For example, a
            // code-only lookup for A finds the full key (A, 5) and yields the id-only key that
            // originally loaded it.
            Optional<UnionKey> inCacheKey = mappingKey.entrySet().stream().filter(x ->
                    isEquals(x.getKey(), callKey)
            ).map(Map.Entry::getValue).findFirst();
            UnionKey finalKey = callKey;
            if (inCacheKey.isPresent()) {
                // Remembers the match under the exact request key, so the next identical call
                // takes the fast path.
                mappingKey.put(callKey, inCacheKey.get());
                finalKey = inCacheKey.get();
            }

            // With no match, the request key itself becomes the cache key and triggers a load
            // through the loader.
            entityClass = Optional.ofNullable(l2Cache.get(finalKey));
        } else {
            entityClass = Optional.ofNullable(l2Cache.get(inMappingKey));
        }

        return entityClass;
    }

    @Override
    public void onEvent(MetadataModulePreparedEvent prepareResultEvent) {
        logger.info("Clean All Cache");
        // cleanUp runs Caffeine's pending maintenance right away, so invalidated entries are
        // dropped now rather than on a later access.
        l2Cache.invalidateAll();
        l2Cache.cleanUp();

        groupCache.invalidateAll();
        groupCache.cleanUp();

        // Clearing the mapping along with the caches stops any key routing built from the previous
        // metadata from surviving the event.
        mappingKey.clear();
    }

    @Override
    public Optional<IEntityClass> load(String boId, String profile) {
        // boId must be numeric, because Long.parseLong throws NumberFormatException otherwise. No
        // version means the unversioned repository load.
        UnionKey unionKey = new UnionKey(null, Long.parseLong(boId), null, profile);
        return loadByUnionKey(unionKey);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String profile, String version) {
        return loadByUnionKey(new UnionKey(null, Long.parseLong(boId), version, profile));
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode, String profile) {
        return loadByUnionKey(new UnionKey(boCode, null, null, profile));
    }

    public Optional<IEntityClass> loadByCode(String boCode, String profile, String version) {
        return loadByUnionKey(new UnionKey(boCode, null, version, profile));
    }


    @Override
    public IEntityClassGroup describe(IEntityClass entityClass, String profile) {
        return groupCache.get(new ProfiledEntityClass(profile, entityClass));
    }


    /**
     * Builds the group for one class. Parents are listed nearest first, then all descendants are
     * collected, and both lists go into IEntityClassGroup.
     */
    private IEntityClassGroup describeInner(IEntityClass entityClass, String profile) {

        IEntityClass currentParent = entityClass;
        List<IEntityClass> parentList = new LinkedList<>();

        // The chain is followed through the extendEntityClass references. Each ancestor is
        // reloaded by id under the same profile, and that loaded copy is what goes into the list.
        while (currentParent.extendEntityClass() != null) {
            currentParent = currentParent.extendEntityClass();
            Optional<IEntityClass> parentOp = load(String.valueOf(currentParent.id()), profile);

            // A missing ancestor aborts the whole group with a RuntimeException, rather than
            // producing a partial parent list.
            if (!parentOp.isPresent()) {
                throw new RuntimeException(String.format("Ref Parent is not Present %s : %s", entityClass.code(), currentParent.code()));
            } else {
                parentList.add(parentOp.get());
            }
        }

        currentParent = entityClass;

        List<IEntityClass> childrenList = new ArrayList<>();
        appendChildren(currentParent, childrenList, profile);

        return new IEntityClassGroup(this, entityClass, parentList, childrenList, profile);
    }

    /**
     * Adds every direct child as returned by childEntityClasses, then recurses into each one
     * reloaded by id. A child that fails to load stays in the list, but its descendants are not
     * added. The order is all direct children first, then each child's subtree in turn.
     */
    private void appendChildren(IEntityClass currentParent, List<IEntityClass> children, String profile) {
        Collection<IEntityClass> childClasses = currentParent.childEntityClasses();
        if (childClasses != null) {
            children.addAll(childClasses);
            childClasses.forEach(x -> {
                Optional<IEntityClass> child = load(String.valueOf(x.id()), profile);
                if (child.isPresent()) {
                    appendChildren(child.get(), children, profile);
                }
            });
        }
    }

    /**
     * Resolves one field reference. The form "subCode/field" looks the field up on a descendant
     * class, and a plain name falls back up the parent chain when it is missing locally.
     */
    private Optional<ColumnField> columnRaw(IEntityClass targetClass, String rawPart, String profile) {
        if (rawPart.contains("/")) {
            String[] sub = rawPart.split("/");
            String subCode = sub[0];
            String subField = sub[1];

            IEntityClass subEntityClass = searchSub(targetClass, subCode, profile);

            if (subEntityClass != null) {
                Optional<IEntityField> subFieldOp = subEntityClass.field(subField);
                // The ColumnField records the sub class as the owner of the field.
                return subFieldOp.map(x -> new ColumnField(x.name(), x, subEntityClass));
            } else {
                return Optional.empty();
            }
        } else {
            Optional<IEntityField> fieldOp = targetClass.field(rawPart);

            // Reloads the parent by id so that the profile's copy is searched. The recursion keeps
            // climbing until the field is found or a class has no parent. For example, "amount"
            // defined only on the parent returns a ColumnField owned by the parent.
            if (!fieldOp.isPresent() && (targetClass.extendEntityClass() != null)) {
                /**
                 * query from father.
                 */
                Optional<IEntityClass> parent = load(String.valueOf(targetClass.extendEntityClass().id()), profile);

                if (parent.isPresent()) {
                    return columnRaw(parent.get(), rawPart, profile);
                } else {
                    // A parent referenced but not loadable is treated as an error, not as a
                    // missing field.
                    throw new RuntimeException("Parent " + targetClass.extendEntityClass().code() + " not found");
                }
            }

            return fieldOp.map(x -> new ColumnField(x.name(), x, targetClass));
        }
    }

    public List<ColumnField> columns(ResourcePath resourcePath, String profile) {
        return columns(null, resourcePath, profile);
    }


    public MetadataRepository getRepository() {
        return metadataRepository;
    }

    /**
     * Only a multi-resource path is accepted here, and a single path yields an empty list with a
     * warning. A null root means the root class is loaded by the code in the path.
     */
    public List<ColumnField> columns(IEntityClass root, ResourcePath resourcePath, String profile) {
        if (!resourcePath.isMultiResource()) {
            logger.warn("Cannot not find Multi resource on Single Path {}", resourcePath);
            return Collections.emptyList();
        }

        return columnsInner(root, resourcePath, profile);
    }

    /**
     * The mirror of columns: this accepts only single-resource paths and returns the first
     * collected column.
     */
    public Optional<ColumnField> column(IEntityClass root, ResourcePath resourcePath, String profile) {

        if (resourcePath.isMultiResource()) {
            logger.warn("Cannot not find Single resource on Multi Path {}", resourcePath);
            return Optional.empty();
        }

        List<ColumnField> fields = columnsInner(root, resourcePath, profile);

        if (!fields.isEmpty()) {
            return Optional.ofNullable(fields.get(0));
        } else {
            return Optional.empty();
        }
    }


    public Optional<ColumnField> column(ResourcePath resourcePath, String profile) {
        return column(null, resourcePath, profile);
    }

    private List<ColumnField> columnsInner(ResourcePath resourcePath, String profile) {
        return columnsInner(null, resourcePath, profile);
    }

    /**
     * 查询一些关联字段.
     *
     * @param root         root class.
     * @param resourcePath path
     * @param profile      profile
     * @return column Results
     */
    private List<ColumnField> columnsInner(IEntityClass root, ResourcePath resourcePath, String profile) {
        // ptr is the class the next part is resolved against. It stays null until a root part sets
        // it.
        Iterator<ResourcePart> iterator = resourcePath.iterator();
        IEntityClass ptr = null;
        List<ColumnField> retList = new ArrayList<>();

        while (iterator.hasNext()) {
            ResourcePart nextPart = iterator.next();

            // A related or sub part needs a current class. If ptr is null, or the lookup fails,
            // the walk stops and keeps only the columns already collected.
            if (nextPart instanceof RelatedEntityClassResource) {
                String relatedCode = ((RelatedEntityClassResource) nextPart).getRelatedCode();
                if (ptr != null) {
                    ptr = searchRelated(ptr, relatedCode, profile);
                }

                if (ptr == null) {
                    break;
                }
            } else if (nextPart instanceof SubEntityClassResource) {
                if (ptr != null) {
                    String code = ((SubEntityClassResource) nextPart).getCode();
                    ptr = searchSub(ptr, code, profile);
                }

                if (ptr == null) {
                    break;
                }
            } else if (nextPart instanceof RootResourcePart) {
                // A supplied root class replaces loading by the root part's code, so the code in
                // the path is ignored in that case.
                if (root != null) {
                    ptr = root;
                } else {
                    ptr = loadByCode(((RootResourcePart) nextPart).getCode(), profile).orElse(null);
                    if (ptr == null) {
                        break;
                    }
                }
            } else if (nextPart instanceof MainFieldResource) {
                String fieldCode = ((MainFieldResource) nextPart).getFieldCode();

                // A field that cannot be resolved is skipped silently, so the list can come back
                // shorter than the number of field parts.
                columnRaw(ptr, fieldCode, profile).ifPresent(retList::add);
            } else if (nextPart instanceof FieldsResource) {
                // Adds every column of the profile's cached group for the current class.
                retList.addAll(describe(ptr, profile).columns());
            }
        }

        return retList;
    }

    /**
     * find related entity class.
     *
     * @param current     query entity class.
     * @param relatedCode relate code.
     * @return result.
     */
    public IEntityClass searchRelated(IEntityClass current, String relatedCode, String profile) {
        /**
         * use current.
         */
        IEntityClass related = current.relations().stream()
                .filter(x -> x.getRelOwnerClassId() == current.id()) // 自身字段
                .filter(x -> x.getName().equals(relatedCode))
                .map(x ->
                        load(String.valueOf(x.getEntityClassId()), profile)
                ).filter(Optional::isPresent).map(Optional::get).findFirst().orElse(null);

        // A relation is matched only when the class being searched owns it and its name equals
        // relatedCode. The related class is loaded by its entity class id, and the first one that
        // loads wins. If the current class has no match, each ancestor in turn is reloaded and
        // searched the same way.
        if (related == null) {
            /**
             * use father
             */
            IEntityClass father = null;
            IEntityClass ptr = current;
            // Stops at the first ancestor that yields a related class, or at the top of the chain.
            while (ptr.extendEntityClass() != null && related == null) {
                father = ptr.extendEntityClass();
                Optional<IEntityClass> fatherRawOp = load(Long.toString(father.id()), profile);
                // An ancestor that cannot be loaded ends the search with null, after logging a
                // warning.
                if (!fatherRawOp.isPresent()) {
                    logger.warn("Father is not present while child says is father id:code {}:{}", father.id(), father.code());
                    return related;
                }
                father = fatherRawOp.get();

                final IEntityClass finalFather = father;
                related = father.relations().stream()
                        .filter(x -> x.getRelOwnerClassId() == finalFather.id()) // 非自身字段
                        .filter(x -> x.getName().equals(relatedCode))
                        .map(x ->
                                load(String.valueOf(x.getEntityClassId()), profile)
                        ).filter(Optional::isPresent).map(Optional::get).findFirst().orElse(null);

                ptr = father;
            }
        }

        return related;
    }

    /**
     * find sub entity class.
     *
     * @param current query entity class.
     * @param subCode Sub Actual Entity class Code.
     * @return result.
     */
    public IEntityClass searchSub(IEntityClass current, String subCode, String profile) {
        // Depth-first search over descendants for a class whose code is subCode. Null means there
        // are no children or no match.
        Collection<IEntityClass> subClassList = current.childEntityClasses();
        IEntityClass retEntityClass = null;

        if (subClassList != null) {
            for (IEntityClass entityClass : subClassList) {
                // The match returned is the child exactly as listed by childEntityClasses, not a
                // reloaded copy.
                if (entityClass.code().equals(subCode)) {
                    retEntityClass = entityClass;
                    break;
                } else {
                    // Descends through the child reloaded by id, so its own children come from the
                    // profile's metadata.
                    Optional<IEntityClass> sub = load(String.valueOf(entityClass.id()), profile);
                    if (sub.isPresent()) {
                        retEntityClass = searchSub(sub.get(), subCode, profile);
                        if (retEntityClass != null) {
                            break;
                        }
                    }
                }
            }

            return retEntityClass;
        } else {
            return retEntityClass;
        }
    }


    /**
     * Key of both the entity cache and the mapping table. A null version means unversioned, and
     * either code or id may be null, depending on how the class was requested.
     */
    static class UnionKey {

        /**
         * 数据结构 优先级 ID -> CODE -> version
         */

        private String code;

        private Long id;

        private String version;

        private String profile;

        public UnionKey(String code, Long id, String version, String profile) {
            this.code = code;
            this.id = id;
            this.version = version;
            this.profile = profile;
        }

        /**
         * Exact equality over all four fields, used by the caches and the mapping's fast path. The
         * looser id-or-code match is isEquals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UnionKey unionKey = (UnionKey) o;
            return Objects.equals(code, unionKey.code)
                    && Objects.equals(id, unionKey.id)
                    && Objects.equals(profile, unionKey.profile)
                    && Objects.equals(version, unionKey.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, id, version, profile);
        }

        @Override
        public String toString() {
            return "UnionKey{" +
                    "code='" + code + '\'' +
                    ", id=" + id +
                    ", version='" + version + '\'' +
                    ", profile='" + profile + '\'' +
                    '}';
        }
    }

    /**
     * Key of the group cache, pairing a profile with the class to describe. Its equality falls
     * back on the entity class's own equals.
     */
    class ProfiledEntityClass {
        private String profile;
        private IEntityClass entityClass;

        public ProfiledEntityClass(String profile, IEntityClass entityClass) {
            this.profile = profile;
            this.entityClass = entityClass;
        }

        public String getProfile() {
            return profile;
        }

        public IEntityClass getEntityClass() {
            return entityClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProfiledEntityClass that = (ProfiledEntityClass) o;
            return Objects.equals(profile, that.profile)
                    && Objects.equals(entityClass, that.entityClass);
        }

        @Override
        public int hashCode() {
            return Objects.hash(profile, entityClass);
        }
    }

}
