/*
 * Resolves tenant keys for the current account: the account id from ContextService keys a Caffeine
 * cache of authorized users, and the first extractor whose require accepts the key turns that user
 * into the result. A cache miss runs loadingRemote, which fetches companies and current orgs
 * through AuthorizedService for the thread's current user. A failed load or a key no extractor
 * accepts is logged and answered with the key itself.
 */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.feign.tenant.user.UserFeignClient;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.starter.service.AuthorizedService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.TenantExpressionProvider;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.TenantInfoExtractor;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 租户表达式处理器
 */
public class DefaultTenantExpressionProvider implements TenantExpressionProvider {
    private Logger log = LoggerFactory.getLogger(TenantExpressionProvider.class);

    /**
     * Set by field injection, not by the constructor, so both injected fields stay null on an
     * instance built outside Spring.
     */
    @Autowired
    private UserFeignClient feignClient;

    @Autowired
    private ContextService contextService;

    private LoadingCache<Long, IAuthorizedUser> userCache;

    private List<TenantInfoExtractor> extractorList;

    public DefaultTenantExpressionProvider(List<TenantInfoExtractor> extractorList, Long cacheTimeout) {
        // Holds at most 1000 users, each dropped cacheTimeout seconds after it was written.
        userCache = Caffeine.newBuilder()
                .maximumSize(1000)
                .expireAfterWrite(cacheTimeout, TimeUnit.SECONDS).build(key -> {
                    // The loader ignores the account id and reads the user bound to the calling
                    // thread, so the entry holds whichever user is current when the miss occurs.
                    return loadingRemote();
                });
        this.extractorList = extractorList;
    }


    @Override
    public Object resolve(IEntityField entityField, String key) {
        Long userAccountId = contextService.get(ContextKeys.LongKeys.ACCOUNT_ID);

        // When the loader returns null, Caffeine returns null without caching it, so the next call
        // retries the load; a null account id makes Caffeine throw NullPointerException.
        IAuthorizedUser user = userCache.get(userAccountId);
        if (user == null) {
            log.error("Get Remote userinfo error");
            return key;
        }

        Optional<TenantInfoExtractor> extractorOptional =
                extractorList.stream().filter(x -> x.require(key)).findFirst();

        if (extractorOptional.isPresent()) {
            TenantInfoExtractor tenantInfoExtractor = extractorOptional.get();
            return tenantInfoExtractor.extract(user, entityField, key);
        } else {
            log.warn("Has no extractor for {}", key);
            return key;
        }
    }

    private IAuthorizedUser loadingRemote() {
        try {
            EnumSet<ExtraInfo> extraInfoEnumSet = EnumSet.noneOf(ExtraInfo.class);
            extraInfoEnumSet.add(ExtraInfo.companies);
            extraInfoEnumSet.add(ExtraInfo.currentOrgs);
            // Packs the companies and currentOrgs flags into one int that asks the service for
            // both extra parts.
            int extraInfoDimension = BinaryUtils.toBinary(extraInfoEnumSet);

            IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
            AuthorizedService authorizedService = new AuthorizedService(feignClient);

            // The current user must be an AuthorizedUser; a ClassCastException lands in the catch
            // below.
            AuthorizedUser extraInfo = authorizedService.userInfo((AuthorizedUser) authorizedUser, extraInfoDimension);

            BeanUtils.copyProperties(extraInfo, authorizedUser);

            // The object returned, and so cached, is the thread's current user instance itself.
            return authorizedUser;
        } catch (Exception ex) {
            log.error("{}", ex);
            // Any failure yields null, which makes resolve log and return the key.
            return null;
        }
    }
}
