package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import java.util.Collections;
import java.util.Map;

/**
 * Result of a failed or half successful single update; the failed map names the values that were
 * not stored.
 */
public class UpdateOneResult extends ResultStatus {

    /**
     * Boxed, so null means no id, where CreateOneResult uses 0.
     */
    private final Long id;

    private final Map<String, String> failedMap;

    public UpdateOneResult(Long id, Map<String, String> failedMap, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.id = id;
        this.failedMap = failedMap;
    }

    public static UpdateOneResult from(Throwable throwable) {
        // The id is null and the failed map is empty and immutable, since no entity is known from
        // the throwable.
        return new UpdateOneResult(null, Collections.emptyMap(), OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public Long getId() {
        return id;
    }

    public Map<String, String> getFailedMap() {
        return failedMap;
    }
}
