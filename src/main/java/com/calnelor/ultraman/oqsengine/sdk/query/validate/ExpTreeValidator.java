package com.calnelor.ultraman.oqsengine.sdk.query.validate;

import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpContext;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;

import io.vavr.control.Either;

/**
 * Checks a query before it is sent.
 */
public interface ExpTreeValidator {

    String name();

    /**
     * Right(true) when the query is valid, otherwise Left with the comma-joined errors.
     */
    Either<String, Boolean> validate(ExpContext expContext, ExpRel expRel);
}
