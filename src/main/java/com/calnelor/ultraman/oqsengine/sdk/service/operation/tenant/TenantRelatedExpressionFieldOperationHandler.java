package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.QuerySideFieldOperationHandler;

/**
 * 租户 表达式处理器
 */
public class TenantRelatedExpressionFieldOperationHandler implements QuerySideFieldOperationHandler {
    private TenantExpressionProvider provider;

    public TenantRelatedExpressionFieldOperationHandler(TenantExpressionProvider provider) {
        this.provider = provider;
    }

    @Override
    public String name() {
        return "tenant-expression";
    }

    @Override
    public boolean require(IEntityField field, Object obj) {
        // A lone "@" is no expression, though it both starts and ends with "@".
        return obj instanceof String && obj.toString().length() > 1 && obj.toString().startsWith("@")
                && obj.toString().endsWith("@");
    }

    /**
     * 创建
     *
     * @param field 字段
     * @param o     值
     * @return 处理后的值
     */
    @Override
    public Object onCreate(IEntityField field, Object o) {
        return o;
    }

    /**
     * 更新
     *
     * @param field 字段
     * @param o     值
     * @return 处理后的值
     */
    @Override
    public Object onUpdate(IEntityField field, Object o) {
        return o;
    }

    @Override
    public Object onQuery(IEntityField field, Object o) {
        // onQuery depends on require having matched, so the value is taken to be a string wrapped
        // in "@".
        String key = getKey(o.toString());
        return provider.resolve(field, key);
    }

    String getKey(String obj) {
        // "@ORG_ID@" gives "ORG_ID".
        return obj.substring(1, obj.length() - 1);
    }
}
