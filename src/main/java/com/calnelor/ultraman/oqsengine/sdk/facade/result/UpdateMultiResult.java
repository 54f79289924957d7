/*
 * Carries a multi update's row count and per-entry failures together with its status; from maps a
 * throwable to EXCEPTION with nothing updated.
 */
package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Result of a failed or half successful multi update with the rows updated and the failed
 * entries.
 */
public class UpdateMultiResult extends ResultStatus {

    private final Integer updatedRows;

    private final List<Map<String, String>> failedMapList;

    public UpdateMultiResult(int updatedRows, List<Map<String, String>> failedMapList, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.updatedRows = updatedRows;
        // The list is stored as given, not copied.
        this.failedMapList = failedMapList;
    }

    public static UpdateMultiResult from(Throwable throwable) {
        // The empty list is immutable, so no failed entries can be added to it.
        return new UpdateMultiResult(0, Collections.emptyList(), OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public Integer getUpdatedRows() {
        return updatedRows;
    }

    public List<Map<String, String>> getFailedMapList() {
        return failedMapList;
    }
}
