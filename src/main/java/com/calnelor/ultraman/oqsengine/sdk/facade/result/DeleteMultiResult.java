package com.calnelor.ultraman.oqsengine.sdk.facade.result;

/**
 * Result of a failed or half successful multi delete with the rows deleted.
 */
public class DeleteMultiResult extends ResultStatus {

    private final Integer deletedRows;

    public DeleteMultiResult(int deletedRows, OriginStatus originStatus, String message) {
        super(originStatus, message);
        this.deletedRows = deletedRows;
    }

    public static DeleteMultiResult from(Throwable throwable) {
        // A thrown failure reports 0 rows deleted, since the throwable gives no count.
        return new DeleteMultiResult(0, OriginStatus.EXCEPTION, messageOf(throwable));
    }

    public Integer getDeletedRows() {
        return deletedRows;
    }
}
