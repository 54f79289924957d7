package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * 内建的 tenant 表达式计算
 */
public interface TenantExpressionProvider {
    /**
     * 解析租户部分信息
     *
     * @param entityField 字段
     * @param target      表达式
     * @return 解析后内容
     */
    Object resolve(IEntityField entityField, String target);
}
