/*
 * Handles string values written as ${key}: require accepts only strings wrapped in "${" and "}",
 * and getKey overrides the superclass hook to strip that wrapper.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

public class AnotherSimpleExpressionFieldOperationHandler extends SimpleExpressionFieldOperationHandler {

    public AnotherSimpleExpressionFieldOperationHandler(ContextService contextService) {
        super(contextService);
    }

    @Override
    public boolean require(IEntityField field, Object obj) {
        // "${" alone fails the endsWith check, so the shortest accepted value is "${}".
        return obj instanceof String && obj.toString().startsWith("${") && obj.toString().endsWith("}");
    }

    @Override
    String getKey(String obj) {
        // "${ORG}" gives "ORG": index 2 skips "${" and length minus 1 drops "}"; "${}" gives "".
        return obj.substring(2, obj.length() - 1);
    }
}
