// Stand-in for the metadata server's contract (com.calnelor.ultraman.metadata.grpc), which no registry serves.
package com.calnelor.ultraman.metadata.grpc;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the metadata server's pushed module: one version ("a.b.c") of a module, with its
 * entity classes and its dictionaries (dict id to items).
 */
public class ModuleUpResult {

    private final String code;

    private final String version;

    private final List<IEntityClass> entityClasses;

    private final Map<String, List<DictItem>> dicts;

    public ModuleUpResult(String code, String version, List<IEntityClass> entityClasses,
                          Map<String, List<DictItem>> dicts) {
        this.code = code;
        this.version = version;
        this.entityClasses = entityClasses;
        this.dicts = dicts;
    }

    public String getCode() {
        return code;
    }

    public String getVersion() {
        return version;
    }

    public List<IEntityClass> getEntityClasses() {
        return entityClasses;
    }

    public Map<String, List<DictItem>> getDicts() {
        return dicts;
    }

    @Override
    public String toString() {
        return "ModuleUpResult{code=" + code + ", version=" + version + ", entityClasses="
            + entityClasses.stream().map(IEntityClass::code).collect(Collectors.toList())
            + ", dicts=" + dicts.keySet() + "}";
    }
}
