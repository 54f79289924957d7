package com.calnelor.ultraman.oqsengine.sdk.facade.result;

import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.exception.FastFailException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Result of a failed or half successful multi create: the rows inserted so far, their records,
 * the failed entries and, for an exception, the throwable itself.
 */
public class CreateMultiResult extends ResultStatus {

    /**
     * Boxed, but every constructor sets it, so it is never null.
     */
    private final Integer insertedRows;

    private final List<Record> records;

    // always a mutable copy: the batches of one call add their failed entries to it
    private final List<Map<String, String>> errorMap;

    private final Throwable ex;

    public CreateMultiResult(int insertedRows, List<Record> records, List<Map<String, String>> errorMap,
                             OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.insertedRows = insertedRows;
        this.records = records;
        // Copied so that the batches can add failures without touching the caller's list; a null
        // errorMap throws NullPointerException.
        this.errorMap = new ArrayList<>(errorMap);
        this.ex = null;
    }

    public CreateMultiResult(OriginStatus originStatus, String message, Throwable ex) {
        super(originStatus, message);
        this.insertedRows = 0;
        // Exception results carry no rows, but their error list is still mutable, so later batches
        // can add to it.
        this.records = Collections.emptyList();
        this.errorMap = new ArrayList<>();
        this.ex = ex;
    }

    /**
     * An EXCEPTION result keeping the throwable as it is; a FastFailException gives the origin
     * cause and message of its fatal result instead.
     */
    public static CreateMultiResult from(Throwable throwable) {
        if (throwable instanceof FastFailException) {
            // A fast fail keeps the engine's own status, for example CONFLICT, instead of
            // collapsing to EXCEPTION.
            ResultStatus fatalResult = ((FastFailException) throwable).getFatalResult();
            return new CreateMultiResult(fatalResult.getOriginCause(), fatalResult.getMessage(), throwable);
        }
        return new CreateMultiResult(OriginStatus.EXCEPTION, messageOf(throwable), throwable);
    }

    public Integer getInsertedRows() {
        return insertedRows;
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<Map<String, String>> getErrorMap() {
        return errorMap;
    }

    public Throwable getEx() {
        return ex;
    }
}
