/*
 * Spring configuration that wires the flux engine: repository, validator, context service,
 * debugger, processor, manager, loader, scheduler and package listeners. One event publisher is
 * created with the configuration, shared by the debugger, the processors and the manager, and
 * exposed as a bean. The post-processor registers every FluxEngineEventListener bean with that
 * publisher after the bean is initialised. It also sets static suppliers on InvokeFluxStep: the
 * loader supplier in the constructor and the manager supplier when the manager bean is built.
 */
package io.toro.fluxengine;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.toro.fluxengine.database.FluxContextRepository;
import io.toro.fluxengine.debugger.FluxDebugger;
import io.toro.fluxengine.debugger.FluxDebuggerImpl;
import io.toro.fluxengine.gloop.InvokeFluxStep;
import io.toro.fluxengine.model.converter.DefaultExceptionModelConverter;
import io.toro.fluxengine.model.converter.ExceptionModelConverter;
import io.toro.fluxengine.model.serde.FluxDefinitionMapper;
import io.toro.fluxengine.model.serde.FluxRuntimeMapper;
import io.toro.fluxengine.service.context.FluxContextService;
import io.toro.fluxengine.service.context.FluxDefaultContextService;
import io.toro.fluxengine.service.loader.CompositeFluxLoader;
import io.toro.fluxengine.service.loader.FluxLoader;
import io.toro.fluxengine.validator.FluxValidator;
import io.toro.fluxengine.validator.FluxValidatorImpl;
import io.toro.fluxengine.validator.rule.AutoTransitionNonWaitingStateRule;
import io.toro.fluxengine.validator.rule.AutoTransitionWaitingStateRule;
import io.toro.fluxengine.validator.rule.NonWaitingStateShouldMapFluxEventRule;
import io.toro.fluxengine.validator.rule.ValidMappingInTransitionRule;
import io.toro.fluxengine.validator.rule.ValidTransitionWaitExpressionRule;
import io.toro.fluxengine.validator.rule.WaitingStateShouldHaveTransitionRule;
import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.FluxFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.tracker.TrackerFactory;
import io.toro.martini.util.ApplicationUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;

public class FluxBeanConfig implements BeanPostProcessor {

    private final FluxEngineEventPublisher eventPublisher;
    private final SessionFactory sessionFactory;

    public FluxBeanConfig(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
        // Created here so the instance that collects listeners in the post-processor is the same
        // one passed to every bean built below.
        this.eventPublisher = new DefaultFluxEngineEventPublisher();
        // Resolves the package bound to the calling thread on each call, so it works only in code
        // that has bound a package and otherwise throws IllegalStateException.
        InvokeFluxStep.loaderSupplier = () -> {
            final MartiniPackage martiniPackage = GroovyMethods.getPackage();
            if (martiniPackage == null) {
                throw new IllegalStateException("Cannot find Martini package");
            }
            return martiniPackage.getFeature(FluxFeature.class).getFluxLoader();
        };
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Each bean implementing the listener interface is registered with the shared publisher
        // once its initialisation is done.
        if (bean instanceof FluxEngineEventListener) {
            this.eventPublisher.register((FluxEngineEventListener) bean);
        }
        return bean;
    }

    @Bean
    FluxRepository fluxRepository() {
        // Definitions are kept as files under data/flux/definitions in the application home, and
        // the file-system repository is wrapped in EventListeningFluxRepository.
        final FileSystemFluxRepository fluxRepository = new FileSystemFluxRepository(ApplicationUtils.getHomePath().resolve("data/flux/definitions"), new FluxDefinitionMapper());
        return new EventListeningFluxRepository(fluxRepository);
    }

    @Bean
    public ExceptionModelConverter exceptionModelConverter() {
        final DefaultExceptionModelConverter converter = new DefaultExceptionModelConverter();
        converter.setReference("io.toro.martini.flux.FluxRuntimeException");
        return converter;
    }

    @Bean
    public FluxValidator fluxValidator(ExceptionModelConverter exceptionModelConverter) {
        final ValidMappingInTransitionRule validMappingInTransitionRule = new ValidMappingInTransitionRule();
        // Only the mapping rule is given the exception converter; the other rules are built with
        // no setup and passed in one immutable list in this order.
        validMappingInTransitionRule.setExceptionModelProvider(exceptionModelConverter);

        return new FluxValidatorImpl(ImmutableList.of(
                new AutoTransitionNonWaitingStateRule(),
                new AutoTransitionWaitingStateRule(),
                new WaitingStateShouldHaveTransitionRule(),
                new NonWaitingStateShouldMapFluxEventRule(),
                new ValidTransitionWaitExpressionRule(),
                validMappingInTransitionRule
        ));
    }

    @Bean
    public MartiniFluxContextService fluxContextService(FluxContextRepository contextRepository, MartiniPackageProvider packageProvider) {
        // The repository-backed default service becomes the delegate, and
        // DefaultFluxContextService adds package binding and lightweight queries around it.
        FluxContextService delegate = new FluxDefaultContextService(contextRepository);
        return new DefaultFluxContextService(delegate, sessionFactory, packageProvider);
    }

    @Bean
    public FluxDebugger fluxDebugger(FluxContextService contextService) {
        final FluxDebuggerImpl debugger = new FluxDebuggerImpl(contextService);
        debugger.setPublisher(this.eventPublisher);
        return debugger;
    }

    @Bean
    public FluxProcessor fluxProcessor(FluxContextService contextService, FluxDebugger debugger, ExceptionModelConverter exceptionModelConverter) {
        // Built in dependency order: the state processor takes the transition processor, and the
        // flux processor takes the state processor.
        DefaultFluxTransitionProcessor transitionProcessor = new DefaultFluxTransitionProcessor(debugger);
        DefaultFluxStateProcessor stateProcessor = new DefaultFluxStateProcessor(debugger, transitionProcessor);
        stateProcessor.setExceptionModelConverter(exceptionModelConverter);

        DefaultFluxProcessor fluxProcessor = new DefaultFluxProcessor(stateProcessor, contextService, debugger);

        // All three processors get the configuration's single publisher, so their events go to the
        // same registered listeners.
        transitionProcessor.setEventPublisher(this.eventPublisher);
        stateProcessor.setEventPublisher(this.eventPublisher);
        fluxProcessor.setEventPublisher(this.eventPublisher);
        // A cached pool creates threads as needed, naming them flux-processor-0, flux-processor-1
        // and so on.
        fluxProcessor.setExecutor(Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("flux-processor-%d")
                .build()));

        return fluxProcessor;
    }

    @Bean
    public FluxManager fluxManager(FluxContextService contextService, FluxRepository repository) {
        DefaultFluxManager manager = new DefaultFluxManager(contextService, repository);
        manager.setEventPublisher(this.eventPublisher);
        manager.setContextFactory(new PackageInjectingContextFactory(new DefaultContextFactory()));

        // This static supplier is set only when this bean is created, so invocation steps that use
        // it depend on the manager having been built.
        InvokeFluxStep.managerSupplier = () -> manager;

        return manager;
    }

    @Bean
    public FluxLoader fluxLoader(MartiniPackageProvider packageProvider) {
        // The supplier rereads the loaded packages on each call, so later loads and unloads are
        // reflected. Each loaded package must yield a FluxFeature, since its loader is read
        // without a null check.
        final Supplier<List<FluxLoader>> packageLoaders = () -> packageProvider.getLoadedPackages().stream()
                .map(pckg -> pckg.getFeature(FluxFeature.class))
                .map(FluxFeature::getFluxLoader)
                .collect(Collectors.toList());
        return new CompositeFluxLoader(packageLoaders);
    }

    @Bean
    public FluxEngineEventPublisher fluxEventPublisher() {
        // Returns the same instance the post-processor registers listeners with.
        return this.eventPublisher;
    }

    @Bean
    public FluxTrackerEventListener fluxTrackerEventListener(FluxRuntimeMapper runtimeMapper, TrackerFactory trackerFactory) {
        return new FluxTrackerEventListener(runtimeMapper.writer(), trackerFactory);
    }

    @Bean
    public FluxScheduler fluxScheduler(FluxProcessor fluxProcessor) {
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("flux-scheduler-%d")
                .build();
        // A one-thread scheduled pool, so scheduled tasks run one at a time on flux-scheduler-0.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, threadFactory);
        return new ScheduledExecutorFluxScheduler(executor, fluxProcessor);
    }

    @Bean
    public FluxPackageLifeCycleListener fluxPackageLifeCycleListener(MartiniFluxContextService contextService, FluxManager fluxManager) {
        // Takes the package-aware service type, so it receives the MartiniFluxContextService bean
        // rather than any plain FluxContextService.
        return new FluxPackageLifeCycleListener(contextService, fluxManager);
    }

    @Bean
    public FluxPackageContextInjector fluxPackageContextSetter(MartiniPackageProvider provider) {
        return new FluxPackageContextInjector(provider);
    }
}
