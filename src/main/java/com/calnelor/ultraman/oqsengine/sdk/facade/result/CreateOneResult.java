package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import java.util.Collections;
import java.util.Map;

/**
 * Result of a failed or half successful single create; the id is that of the created entity
 * (0 when none) and the failed map names the values that were not stored.
 */
public class CreateOneResult extends ResultStatus {

    /**
     * Primitive long, so 0 rather than null marks that no entity was created.
     */
    private final long id;

    private final Map<String, String> failedMap;

    public CreateOneResult(long id, Map<String, String> failedMap, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.id = id;
        this.failedMap = failedMap;
    }

    public static CreateOneResult from(Throwable throwable) {
        // No entity was created, so the id is 0 and the failed map is empty and immutable.
        return new CreateOneResult(0L, Collections.emptyMap(), OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public long getId() {
        return id;
    }

    public Map<String, String> getFailedMap() {
        return failedMap;
    }
}
