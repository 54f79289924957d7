package com.calnelor.ultraman.oqsengine.sdk.store.engine;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.event.MetadataModulePreparedEvent;

import java.util.Optional;

/**
 * Loads entity classes (by id or code, per profile and optionally per module version) and
 * describes them as groups with their parents and children.
 */
public interface IEntityClassEngine {

    /**
     * A prepared metadata module makes everything loaded so far stale.
     */
    void onEvent(MetadataModulePreparedEvent prepareResultEvent);

    /**
     * IEntityClassGroup passes numeric class ids here as decimal strings. An empty result means no
     * class exists for that profile.
     */
    Optional<IEntityClass> load(String boId, String profile);

    Optional<IEntityClass> load(String boId, String profile, String version);

    Optional<IEntityClass> loadByCode(String boCode, String profile);

    Optional<IEntityClass> loadByCode(String boCode, String profile, String version);

    /**
     * The group loads related classes through this engine on first use, not while it is being
     * described.
     */
    IEntityClassGroup describe(IEntityClass entityClass, String profile);
}
