// Stand-in for the beans the host application and its platform supply: the tenant context, the
// user centre client and the metadata server's push.
package com.calnelor.ultraman.oqsengine.stub;

import com.calnelor.feign.tenant.user.InMemoryUserFeignClient;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.config.AuthConfig;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.CurrentUpdateService;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.impl.MetadataRepositoryInMemoryImpl;
import com.calnelor.ultraman.oqsengine.stub.metadata.MetadataFeed;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The outside beans the library's configuration expects, as in-memory stand-ins.
 */
@Configuration
public class StandInConfiguration {

    @Bean
    public ContextService contextService() {
        return new ContextService();
    }

    @Bean
    public InMemoryUserFeignClient userFeignClient() {
        return new InMemoryUserFeignClient();
    }

    @Bean
    public MetadataFeed metadataFeed(MetadataRepositoryInMemoryImpl repository, EntityServiceClient client,
                                     CurrentUpdateService updateService, AuthConfig authConfig) {
        return new MetadataFeed(repository, client, updateService, authConfig.getTenant(), authConfig.getAppId());
    }
}
