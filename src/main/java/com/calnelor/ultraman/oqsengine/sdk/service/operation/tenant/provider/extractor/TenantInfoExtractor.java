package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * 用于抽取租户信息
 *
 */
public interface TenantInfoExtractor {
    /**
     * 是否由该表达式计算
     * @param key 表达式
     * @return true 需要；false 不需要
     */
    boolean require(String key);

    /**
     * 抽取值
     * @param authorizedUser 当前用户
     * @param entityField 字段
     * @param key 表达式
     * @return 抽取的租户信息
     */
    Object extract(IAuthorizedUser authorizedUser, IEntityField entityField, String key);
}
