/*
 * Defines an unchecked exception that carries a ResultStatus and uses that status's message as its
 * own message.
 */
package com.calnelor.ultraman.oqsengine.sdk.exception;

import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;

public class FastFailException extends RuntimeException {
    private ResultStatus fatalResult;
    public FastFailException(ResultStatus fatalResult) {
        super(fatalResult.getMessage());
        this.fatalResult = fatalResult;
    }

    public ResultStatus getFatalResult() {
        return fatalResult;
    }
}
