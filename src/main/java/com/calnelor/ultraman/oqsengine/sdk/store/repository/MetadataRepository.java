package com.calnelor.ultraman.oqsengine.sdk.store.repository;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.util.List;
import java.util.Optional;

/**
 * Source of entity classes. Without a version the newest known module version answers; a class
 * is given in the asked profile when one exists, else in the base profile.
 */
public interface MetadataRepository {

    /**
     * In the in-memory implementation boId must be a decimal long, else NumberFormatException.
     */
    Optional<IEntityClass> load(String tenant, String appId, String boId, String profile);

    /**
     * A version answers only from module versions equal to it; there is no fallback to an older
     * one.
     */
    Optional<IEntityClass> load(String tenant, String appId, String boId, String profile, String version);

    Optional<IEntityClass> loadByCode(String tenant, String appId, String code, String profile);

    Optional<IEntityClass> loadByCode(String tenant, String appId, String code, String profile, String version);

    /**
     * The classes whose parent has the given code.
     */
    List<IEntityClass> findSubEntitiesByCode(String tenantId, String appCode, String boCode, String profile);

    List<IEntityClass> findSubEntitiesByCode(String tenantId, String appCode, String boCode, String profile, String version);

    /**
     * Every class of the newest module versions, in the given profile.
     */
    List<IEntityClass> findAllEntities(String profile);
}
