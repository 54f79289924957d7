/*
 * Builds the client's object graph outward from the engine connection. An Akka actor system and
 * materializer back the gRPC EntityServiceClient, which feeds the lock synchronizer and the
 * EntityServiceExecutor; metadata, profile and auth beans feed both the Calcite schema and the
 * facades. Operation handlers, validators, transformers and optimizers are gathered by type into
 * the TransformerPipeline handed to the entity facade, which the service, providers and listener
 * then use. Spring creates beans in the order their parameters require, not in method order, and
 * calls the named destroy methods of the actor system, client, both thread pools and entity facade
 * when the context closes.
 */
package com.calnelor.ultraman.oqsengine.sdk.config;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.grpc.GrpcClientSettings;
import akka.stream.ActorMaterializer;

import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.EventFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.EventFacadeImpl;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsMutationProvider;
import com.calnelor.ultraman.oqsengine.sdk.facade.OqsQueryProvider;
import com.calnelor.ultraman.oqsengine.sdk.fetcher.impl.DefaultDataFetcherFactory;
import com.calnelor.ultraman.oqsengine.sdk.grpc.NameResolverRefresher;
import com.calnelor.ultraman.oqsengine.sdk.listener.ModuleListener;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.RemoteMultiLockSynchronizer;
import com.calnelor.ultraman.oqsengine.sdk.lock.synchronizer.state.LocalLockManager;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.ExpTreeTransformer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.QueryValueHandlerTransformer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.CalciteConditionOptimizer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.EmptyConditionRemover;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.ExpConditionOptimizer;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.IEntityClassSchema;
import com.calnelor.ultraman.oqsengine.sdk.query.transformer.optimizer.planner.ExtractCommonToAndRules;
import com.calnelor.ultraman.oqsengine.sdk.query.tree.builder.TreeBuilder;
import com.calnelor.ultraman.oqsengine.sdk.query.validate.ExpTreeValidatorImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.DictService;
import com.calnelor.ultraman.oqsengine.sdk.service.core.DefaultRangeTransformer;
import com.calnelor.ultraman.oqsengine.sdk.service.core.EntityServiceExecutor;
import com.calnelor.ultraman.oqsengine.sdk.service.core.ExecutionConfig;
import com.calnelor.ultraman.oqsengine.sdk.service.core.TransformerPipeline;
import com.calnelor.ultraman.oqsengine.sdk.service.impl.EntityServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.AnotherSimpleExpressionFieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.BooleanFieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.FieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.QuerySideFieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.RemoveZeroOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.TypeConvertOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.TenantRelatedExpressionFieldOperationHandler;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.DefaultTenantExpressionProvider;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.CompanyIdExtractor;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.OrgCodeExtractor;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.OrgIdExtractor;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor.TaxExtractor;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.EditableValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.EnumValueValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.FieldValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.MaxLengthValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.RequiredValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.TypeCheckValidator;
import com.calnelor.ultraman.oqsengine.sdk.service.operation.validator.ValidatorConfig;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.EntityClassEngineImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.IEntityClassEngine;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.ProfileFetcher;
import com.calnelor.ultraman.oqsengine.sdk.store.engine.impl.TenantContextProfile;
import com.calnelor.ultraman.oqsengine.sdk.store.impl.CurrentUpdateServiceImpl;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.impl.MetadataRepositoryInMemoryImpl;
import com.calnelor.ultraman.oqsengine.sdk.tracing.SpanAOP;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.transactional.OqsTransactionalAOP;
import com.calnelor.ultraman.oqsengine.sdk.transactional.TransactionalEventPool;
import com.calnelor.ultraman.oqsengine.sdk.transactional.impl.DefaultTransactionManager;
import com.calnelor.ultraman.oqsengine.sdk.util.ConditionPrinter;
import com.calnelor.ultraman.oqsengine.sdk.util.flow.FlowRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.tools.FrameworkConfig;
import org.apache.calcite.tools.Frameworks;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * Creates the library's classes and joins them. Every setting has a default; the engine address
 * is xplat.oqsengine.sdk.host / xplat.oqsengine.sdk.port. The host application supplies the
 * outside beans: the tenant ContextService and the user centre's UserFeignClient, and optionally
 * a Tracer and the data-rule providers.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import(SpanAOP.class)
public class OqsSdkConfiguration {

    /**
     * The actor system underlies the materializer, the gRPC client and the lock manager actor;
     * Spring destroys those dependents first and then calls terminate on it when the context
     * closes.
     */
    @Bean(destroyMethod = "terminate")
    public ActorSystem actorSystem() {
        return ActorSystem.create("oqs-sdk");
    }

    @Bean
    public ActorMaterializer materializer(ActorSystem actorSystem) {
        // One materializer is shared by the gRPC client, the lock manager actor and the
        // name-resolver refresher.
        return ActorMaterializer.create(actorSystem);
    }

    @Bean(destroyMethod = "close")
    public EntityServiceClient entityServiceClient(ActorSystem actorSystem, ActorMaterializer materializer,
                                                   @Value("${xplat.oqsengine.sdk.host:127.0.0.1}") String host,
                                                   @Value("${xplat.oqsengine.sdk.port:8081}") int port) {
        GrpcClientSettings settings = GrpcClientSettings.connectToServiceAt(host, port, actorSystem).withTls(false);
        // The client gets the actor system's dispatcher as its execution context, and Spring calls
        // its close method at shutdown.
        return EntityServiceClient.create(settings, materializer, actorSystem.dispatcher());
    }

    @Bean
    public RemoteMultiLockSynchronizer remoteMultiLockSynchronizer(ActorSystem actorSystem, EntityServiceClient client,
                                                                   ActorMaterializer materializer,
                                                                   @Value("${xplat.oqsengine.sdk.node-id:}") String nodeId) {
        // With no node-id property each start draws a fresh random UUID, so the lock node identity
        // changes across restarts; set node-id to keep it stable.
        String node = nodeId.isEmpty() ? UUID.randomUUID().toString() : nodeId;
        // Props.create matches a LocalLockManager constructor to these three arguments, in this
        // order, when the actor is created; a changed constructor signature fails here at startup,
        // not at compile time.
        ActorRef lockManager = actorSystem.actorOf(Props.create(LocalLockManager.class, client, materializer, node));
        // The synchronizer is handed only the actor reference, not the client.
        return new RemoteMultiLockSynchronizer(lockManager);
    }

    @Bean
    public EntityServiceExecutor entityServiceExecutor(EntityServiceClient client, RemoteMultiLockSynchronizer sync) {
        // The executor combines the engine client with the lock synchronizer and is passed on to
        // the event facade, the transaction manager and the entity facade.
        return new EntityServiceExecutor(client, sync);
    }

    @Bean
    public MetadataRepositoryInMemoryImpl metadataRepository() {
        // Declared as the in-memory class but requested below as MetadataRepository, by the class
        // engine and the Calcite schema.
        return new MetadataRepositoryInMemoryImpl();
    }

    @Bean
    public IEntityClassEngine entityClassEngine(MetadataRepository metadataRepository) {
        return new EntityClassEngineImpl(metadataRepository);
    }

    @Bean
    public TenantContextProfile profileFetcher(ContextService contextService) {
        // Built on the host's ContextService and requested as ProfileFetcher by the event facade,
        // the transaction manager, the Calcite schema and the tree validator.
        return new TenantContextProfile(contextService);
    }

    @Bean
    public AuthConfig authConfig(@Value("${xplat.oqsengine.sdk.tenant:}") String tenant,
                                 @Value("${xplat.oqsengine.sdk.app-id:}") String appId) {
        return new AuthConfig(tenant, appId);
    }

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService executorService(@Value("${xplat.oqsengine.sdk.pool-size:10}") int size) {
        // Both pools read the same pool-size property, 10 threads by default. With two
        // ExecutorService beans, Spring resolves each parameter named executorService by bean
        // name, so those parameters get this pool, and renaming them makes the injection
        // ambiguous.
        return Executors.newFixedThreadPool(size);
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService extraWaitingExecutorService(@Value("${xplat.oqsengine.sdk.pool-size:10}") int size) {
        // This is a separate pool of the same size, so tasks in one pool do not take threads from
        // the other.
        return Executors.newFixedThreadPool(size);
    }

    @Bean
    public EventFacadeImpl eventFacade(EntityServiceExecutor executor, ObjectMapper mapper, IEntityClassEngine engine,
                                       ApplicationEventPublisher publisher, ProfileFetcher profileFetcher,
                                       ExecutorService executorService) {
        // The event facade takes the first pool and Spring's ApplicationEventPublisher, and the
        // transaction manager and entity facade request it back as EventFacade.
        return new EventFacadeImpl(executor, mapper, engine, publisher, profileFetcher, executorService);
    }

    @Bean
    public OqsTransactionManager transactionManager(EntityServiceExecutor executor, ContextService contextService,
                                                    ProfileFetcher profileFetcher, ExecutorService executorService,
                                                    EventFacade eventFacade) {
        // The TransactionalEventPool is created inline rather than as a bean; it pairs the first
        // pool with the event facade and is owned by this manager alone.
        return new DefaultTransactionManager(executor, contextService, profileFetcher,
            new TransactionalEventPool(executorService, eventFacade));
    }

    @Bean
    public OqsTransactionalAOP oqsTransactionalAOP(OqsTransactionManager transactionManager) {
        // This aspect takes effect because this configuration enables aspect auto-proxying with
        // class-based proxies.
        return new OqsTransactionalAOP(transactionManager);
    }

    @Bean
    public TypeConvertOperationHandler typeConvertOperationHandler(DictService dictService) {
        // Needs a DictService bean from the context, as the enum value validator does.
        return new TypeConvertOperationHandler(dictService);
    }

    @Bean
    public RemoveZeroOperationHandler removeZeroOperationHandler() {
        return new RemoveZeroOperationHandler();
    }

    @Bean
    public BooleanFieldOperationHandler booleanFieldOperationHandler() {
        return new BooleanFieldOperationHandler();
    }

    @Bean
    public AnotherSimpleExpressionFieldOperationHandler simpleExpressionFieldOperationHandler(ContextService contextService) {
        return new AnotherSimpleExpressionFieldOperationHandler(contextService);
    }

    @Bean
    public DefaultTenantExpressionProvider tenantExpressionProvider(
        @Value("${xplat.oqsengine.sdk.tenant.cache-timeout:60}") Long cacheTimeout) {
        // The four extractors are passed in this fixed order; the cache timeout comes from
        // tenant.cache-timeout and is 60 unless set.
        return new DefaultTenantExpressionProvider(
            Arrays.asList(new CompanyIdExtractor(), new OrgIdExtractor(), new OrgCodeExtractor(), new TaxExtractor()),
            cacheTimeout);
    }

    @Bean
    public TenantRelatedExpressionFieldOperationHandler tenantRelatedExpressionFieldOperationHandler(
        DefaultTenantExpressionProvider tenantExpressionProvider) {
        return new TenantRelatedExpressionFieldOperationHandler(tenantExpressionProvider);
    }

    @Bean
    public ValidatorConfig validatorConfig() {
        // This one ValidatorConfig instance is passed to all five validators below, so they all
        // read the same settings.
        return new ValidatorConfig();
    }

    @Bean
    public RequiredValidator requiredValidator(ValidatorConfig config) {
        return new RequiredValidator(config);
    }

    @Bean
    public MaxLengthValidator maxLengthValidator(ValidatorConfig config) {
        return new MaxLengthValidator(config);
    }

    @Bean
    public EditableValidator editableValidator(ValidatorConfig config) {
        return new EditableValidator(config);
    }

    @Bean
    public TypeCheckValidator typeCheckValidator(ValidatorConfig config) {
        return new TypeCheckValidator(config);
    }

    @Bean
    public EnumValueValidator enumValueValidator(ValidatorConfig config, DictService dictService) {
        return new EnumValueValidator(config, dictService);
    }

    @Bean
    public FrameworkConfig frameworkConfig(MetadataRepository repository, AuthConfig authConfig, ProfileFetcher profileFetcher,
                                           IEntityClassEngine engine) {
        // no caching of table names: the schema's tables are loaded lazily by code
        SchemaPlus root = CalciteSchema.createRootSchema(false, false).plus();
        // Registered as the sub-schema "oqs" and made the default schema, so unqualified table
        // names in Calcite expressions resolve inside this schema.
        SchemaPlus schema = root.add("oqs", new IEntityClassSchema(repository, authConfig, profileFetcher, engine));
        // The condition optimizer and the condition printer share this same FrameworkConfig.
        return Frameworks.newConfigBuilder().defaultSchema(schema).build();
    }

    @Bean
    public CalciteConditionOptimizer calciteConditionOptimizer(FrameworkConfig frameworkConfig) {
        // The optimizer gets a one-element rule list, ExtractCommonToAndRules, together with the
        // shared FrameworkConfig.
        return new CalciteConditionOptimizer(Arrays.asList(new ExtractCommonToAndRules()), frameworkConfig);
    }

    @Bean
    public EmptyConditionRemover emptyConditionRemover() {
        return new EmptyConditionRemover();
    }

    @Bean
    public ConditionPrinter conditionPrinter(FrameworkConfig frameworkConfig) {
        return new ConditionPrinter(frameworkConfig);
    }

    @Bean
    public QueryValueHandlerTransformer queryValueHandlerTransformer(List<QuerySideFieldOperationHandler> handlers) {
        // Spring fills the list with every QuerySideFieldOperationHandler bean in the context, so
        // a new handler bean joins it without changes here.
        return new QueryValueHandlerTransformer(handlers);
    }

    @Bean
    public DefaultRangeTransformer rangeTransformer(@Value("${xplat.oqsengine.sdk.default-page-size:1000}") int pageSize) {
        // The page size comes from default-page-size and is 1000 unless set.
        return new DefaultRangeTransformer(pageSize);
    }

    @Bean
    public ExpTreeValidatorImpl expTreeValidator(List<FieldValidator<Object>> validators, ProfileFetcher profileFetcher) {
        // The validator list is gathered by generic type FieldValidator<Object> from the whole
        // context, together with the profile fetcher.
        return new ExpTreeValidatorImpl(validators, profileFetcher);
    }

    @Bean
    public TransformerPipeline transformerPipeline(List<FieldOperationHandler> handlers,
                                                   List<FieldValidator<Object>> validators,
                                                   List<ExpTreeTransformer> transformers,
                                                   List<ExpConditionOptimizer> optimizers,
                                                   ExpTreeValidatorImpl treeValidator) {
        // Handlers, validators, transformers and optimizers are each collected by type across the
        // context. The tree validator is passed as the only element of the last list, besides
        // being a bean of its own.
        return new TransformerPipeline(handlers, validators, transformers, optimizers, Arrays.asList(treeValidator));
    }

    @Bean
    public ExecutionConfig executionConfig(@Value("${xplat.oqsengine.sdk.force:false}") boolean force,
                                           @Value("${xplat.oqsengine.sdk.use-permission:false}") boolean usePermission,
                                           @Value("${xplat.oqsengine.sdk.skip-none-exists:true}") boolean skipNoneExists) {
        // The defaults are force off, permission check off and skip-none-exists on; each one comes
        // from its own property.
        ExecutionConfig config = new ExecutionConfig();
        config.setForce(force);
        config.setUsePermission(usePermission);
        config.setSkipNoneExists(skipNoneExists);
        return config;
    }

    @Bean
    public TreeBuilder treeBuilder() {
        return new TreeBuilder();
    }

    @Bean
    public FlowRegistry flowRegistry() {
        return new FlowRegistry();
    }

    @Bean(destroyMethod = "shutdown")
    public EntityFacadeImpl entityFacade(IEntityClassEngine engine, EntityServiceExecutor executor,
                                         TransformerPipeline pipeline, ExecutionConfig executionConfig,
                                         EventFacade eventFacade, ApplicationEventPublisher publisher,
                                         ExecutorService executorService, ObjectMapper mapper) {
        // A new DefaultDataFetcherFactory is created for this facade only, and Spring calls the
        // facade's shutdown when the context closes.
        return new EntityFacadeImpl(engine, executor, pipeline, executionConfig, eventFacade, publisher,
            executorService, mapper, new DefaultDataFetcherFactory());
    }

    @Bean
    public ModuleListener moduleListener(EntityFacade entityFacade) {
        // The listener, the mutation and query providers and the entity service all receive the
        // facade through its EntityFacade interface.
        return new ModuleListener(entityFacade);
    }

    @Bean
    public OqsMutationProvider oqsMutationProvider(EntityFacade entityFacade) {
        return new OqsMutationProvider(entityFacade);
    }

    @Bean
    public OqsQueryProvider oqsQueryProvider(EntityFacade entityFacade, ContextService contextService) {
        return new OqsQueryProvider(entityFacade, contextService);
    }

    @Bean
    public EntityServiceImpl entityService(OqsTransactionManager transactionManager, EntityFacade entityFacade,
                                           ContextService contextService) {
        // The entity service pairs the transaction manager with the facade and the tenant context.
        return new EntityServiceImpl(transactionManager, entityFacade, contextService);
    }

    @Bean
    public CurrentUpdateServiceImpl currentUpdateService(EntityServiceClient client, AuthConfig authConfig,
                                                         ApplicationEventPublisher publisher) {
        // Works on the raw gRPC client rather than the executor and lock synchronizer, together
        // with the auth config and the event publisher.
        return new CurrentUpdateServiceImpl(client, authConfig, publisher);
    }

    @Bean
    public NameResolverRefresher nameResolverRefresher(EntityServiceClient client, ActorMaterializer materializer,
                                                       @Value("${xplat.oqsengine.sdk.refresh.enabled:true}") boolean enabled,
                                                       @Value("${xplat.oqsengine.sdk.refresh.delay:30}") long delay,
                                                       @Value("${xplat.oqsengine.sdk.refresh.interval:60}") long interval) {
        // The constructor order differs from the parameter order: client, enabled, delay,
        // interval, then materializer; by default refreshing is on, with delay 30 and interval 60.
        return new NameResolverRefresher(client, enabled, delay, interval, materializer);
    }
}
