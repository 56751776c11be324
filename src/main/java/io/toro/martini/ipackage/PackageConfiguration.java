package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.toro.licensing.License;

import io.toro.martini.endpoint.DirectoryWatcher;
import io.toro.martini.event.MartiniEventPublisher;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackageLocationResolver;
import io.toro.martini.license.LicenseUtils;
import io.toro.martini.martinipackage.utils.IvyVersionMatcher;
import io.toro.martini.martinipackage.utils.VersionMatcher;
import io.toro.properties.ToroProperties;
import io.toro.properties.reload.FileReloadStrategies;
import io.toro.properties.reload.ReloadStrategy;
import io.toro.properties.reload.ScheduledStrategy;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class PackageConfiguration {

    private final Logger logger = LoggerFactory.getLogger(PackageConfiguration.class);

    private final ToroProperties systemProperties;
    private ScheduledThreadPoolExecutor reloadingStrategyExecutor;
    /**
     * Holds per-package resources to close when a package's info leaves the cache, keyed by
     * package name. It is synchronized because it is filled from provider callbacks and read from
     * the cache writer. A set multimap keeps a closeable added twice under one name only once.
     */
    private Multimap<String, Closeable> closeables = Multimaps.synchronizedSetMultimap(HashMultimap.create());


    public PackageConfiguration(ToroProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    @Bean
    @Primary
    public PackageConfigRepository packageConfigRepository(
        PackageLocationResolver packageLocationResolver,
        @Qualifier("corePackageConfigRepository") PackageConfigRepository systemRepository,
        Cache<String, PackageConfig> cacheStrategy, PackageConfigEventPublisher eventPublisher) {

        PackageConfigRepository repository;
        // The decorators are applied innermost first. Only file reads pass through the cache and
        // snapshot layers, while the system repository is wrapped only by the delegating and
        // event-publishing layers.
        repository = new PackageConfigFileRepository(packageLocationResolver, packageSerializer());
        repository = new CachingPackageConfigRepository(cacheStrategy, repository);
        repository = new SnapshottingPackageConfigRepository(repository);
        repository = new DelegatingPackageConfigRepository(repository, systemRepository);
        repository = new PackageConfigEventPublishingRepository(repository, eventPublisher);
        return repository;
    }

    @Bean
    public AutoChildPackageReloader childReloader(
        @Qualifier("pacmanDependecyResolver") MartiniPackageDependencyResolver dependencyResolver) {

        // packageRepository() here returns the shared singleton, so the reloader sees the same
        // packages as the package manager.
        return new AutoChildPackageReloader(packageRepository(), dependencyResolver);
    }

    @Bean
    public MartiniPackageImportExportService packageImportExportService(PackageInfoService packageInfoService,
                                                                        PackageManager packageManager, MartiniPackageSerializer serializer,
                                                                        PackageFileSystem packageFileSystem) {
        return new DefaultPackageImportExportService(packageInfoService, packageManager, serializer, packageFileSystem);
    }

    @Bean
    public PackageFolderStructureCreator packageFolderStructureCreator() {
        // The "core" package gets no folders created; every other package gets conf, web, code and
        // lib.
        Map<String, PackageFolderStructureCreator> typedCreatorMap = Collections.singletonMap("core",
            packageFolder -> { /* do nothing */ });
        DefaultMartiniPackageFolderCreator defaultCreator = new DefaultMartiniPackageFolderCreator(
            ImmutableSet.of("conf", "web", "code", "lib"));
        return new DelegatingMartiniPackageFolderCreator(typedCreatorMap, defaultCreator);
    }

    @Bean
    public MartiniPackageSerializer packageSerializer() {
        return new DefaultPackageSerializerProvider().get();
    }

    @Bean
    public MartiniPackageDependencyResolver pacmanDependecyResolver(
        PackageConfigRepository repository,
        MartiniPackageProvider packageProvider,
        VersionMatcher versionMatcher) {

        // This resolver is selected by name via @Qualifier. Unlike the @Primary one below, it also
        // looks at live packages from the package provider.
        return new DefaultMartiniPackageDependencyResolver(
            new LivePackageConfigRepository(packageProvider, repository), versionMatcher);
    }

    @Bean
    public PackageManager packageManager(
        @Qualifier("pacmanDependecyResolver") MartiniPackageDependencyResolver dependencyResolver,
        PackageInfoService packageInfoService,
        PackageLifeCycleManager lifeCycleManager) {

        // default concurrency, overridden by the license's "packageLimit" when it is a valid number
        int packagePoolConcurrency = 50;

        // The license can raise or lower the pool size through "packageLimit". A missing or
        // non-numeric value makes parseInt throw NumberFormatException, which leaves the default
        // of 50.
        License license = LicenseUtils.getLicense();
        if (license != null) {
            try {
                packagePoolConcurrency = Integer.parseInt(license.getProperties().getProperty("packageLimit"));
            } catch (NumberFormatException ignored) {
            }
        }

        // Any limit of 5 or less, including zero and negatives, is replaced by 20. For example,
        // packageLimit=3 gives 20, packageLimit=100 gives 100, and "abc" gives 50.
        if (packagePoolConcurrency <= 5) {
            packagePoolConcurrency = 20;
        }

        DefaultPackageManager packageManager = new DefaultPackageManager(packagePoolConcurrency, dependencyResolver,
            lifeCycleManager, packageRepository(), packageInfoService);
        // Lock timeout in milliseconds; the default 120_000 is two minutes.
        packageManager.setLockTimeoutMs(systemProperties.getLong("package-manager.concurrency.lock.timeout", 120_000L));
        return packageManager;
    }

    @Primary
    @Bean(name = "martiniPackageProvider")
    public MartiniPackageRepository packageRepository() {
        // ConcurrentHashMap for thread safety
        return new SimpleMapMartiniPackageRepository(new ConcurrentHashMap<>());
    }


    /**
     * Created on first use, which is only when the "scheduled" reload strategy builds a strategy.
     * One daemon thread serves every package and does not keep the JVM alive. Remove-on-cancel
     * purges cancelled tasks from the queue instead of leaving them there until their delay runs
     * out.
     */
    private synchronized ScheduledThreadPoolExecutor getReloadingExecutor() {
        if (reloadingStrategyExecutor != null) {
            return reloadingStrategyExecutor;
        }

        ThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("PackagePropertiesReloader-%s")
            .daemon(true).build();
        reloadingStrategyExecutor = new ScheduledThreadPoolExecutor(1, factory);
        reloadingStrategyExecutor.setRemoveOnCancelPolicy(true);
        return reloadingStrategyExecutor;
    }

    @Bean
    public PackagePropertiesProvider packagePropertiesProvider(MartiniEventPublisher eventPublisher) {
        // A missing or whitespace-only value trims to empty and falls back to always-check.
        String reloadStrategyString = systemProperties.getString("properties.reload.strategy", "").trim();
        Function<PackageConfig, ReloadStrategy> reloadStrategy = packageConfig -> FileReloadStrategies.alwaysCheck();

        if (Strings.isNullOrEmpty(reloadStrategyString)) {
            logger.info("No configured properties reload strategy, defaulting to 'always-check'");
            reloadStrategyString = "always-check";
        }

        switch (reloadStrategyString) {
            case "scheduled":
                // The interval is in milliseconds; the default 60000 is one minute.
                long interval = systemProperties.getLong("properties.reload.strategy.scheduler.interval", 60000L);
                // Each package gets its own scheduled strategy. It is registered under the package
                // name so that evicting the package info closes it and stops its schedule.
                reloadStrategy = packageConfig -> {
                    ScheduledStrategy scheduledStrategy = FileReloadStrategies.scheduled(interval, TimeUnit.MILLISECONDS,
                        getReloadingExecutor());
                    closeables.put(packageConfig.getName(), scheduledStrategy);
                    return scheduledStrategy;
                };
                break;

            case "none":
                reloadStrategy = packageConfig -> NullReloadStrategy.INSTANCE;
                break;

            case "always-check":
                break;

            // Unknown values keep the always-check function assigned above.
            default:
                logger.info("Invalid properties reload strategy '{}', defaulting to 'always-check'", reloadStrategyString);
                break;
        }


        PackagePropertiesProvider defaultProvider =
            new DefaultPackagePropertiesProvider(systemProperties)
                .reloadStrategy(reloadStrategy)
                .eventPublisher(eventPublisher);
        RebuildingPackagePropertiesProvider rebuildingProvider = new RebuildingPackagePropertiesProvider(defaultProvider, systemProperties);
        // Every properties object handed out for a package is registered so its configuration
        // listeners are removed when that package's info is evicted.
        rebuildingProvider.setOnProvideListener((config, properties) -> closeables.put(config.getName(), properties));
        return rebuildingProvider;
    }


    @Bean
    public PackageInfoService packageInfoService(PackageFileSystem packageFileSystem,
                                                 @Qualifier("packageConfigRepository") PackageConfigRepository configRepository,
                                                 PackagePropertiesProvider packagePropertiesProvider) {

        PackageInfoService packageInfoService = new DefaultPackageInfoService("code",
            packageFolderStructureCreator(), configRepository, packageRepository(),
            packageFileSystem, packagePropertiesProvider);

        // Bounded to 20 entries by default. The writer's delete runs when an entry is removed or
        // evicted, closing the resources registered under that key.
        Cache<String, PackageInfo> cache = Caffeine.newBuilder()
            .maximumSize(systemProperties.getInt("package.info.cache.size.max", 20))
            .writer(new PackageInfoRemovalListener())
            .build();
        packageInfoService = new CachingPackageInfoService(packageInfoService, cache);
        return packageInfoService;
    }

    @Bean
    public PackageLifeCycleManager lifeCycleManager(@Qualifier("lifeCycleFactory") PackageLifeCycleFactory lifeCycleFactory) {
        return new DefaultPackageLifeCycleManager(lifeCycleFactory);
    }

    @Bean
    public PackageContextInjectorListener packageContextInjectorListener() {
        return new PackageContextInjectorListener();
    }

    @Bean
    public Cache<String, PackageConfig> packageCacheStrategy(DirectoryWatcher dirWatcher,
                                                             PackageLocationResolver packageLocationResolver) {
        // Any value other than the three below fails bean creation with IllegalArgumentException.
        String cacheStrategy = systemProperties.getString("package.config.file.caching.strategy", "simple-map-cache");

        switch (cacheStrategy) {
            case "simple-map-cache":
                // Plain cache with no size limit and no expiry.
                return Caffeine.newBuilder().build();
            case "last-modified-cache":
                return new LastModifiedPackageConfigCache(packageLocationResolver,
                    Caffeine.newBuilder());
            case "directory-watcher-cache":
                return new DirectoryWatcherPackageConfigCacheStrategy(dirWatcher,
                    packageLocationResolver, Caffeine.newBuilder());
            default:
                throw new IllegalArgumentException("packageconfig.caching.strategy [" + cacheStrategy
                    + " is not supported. Valid values are " + "simple-map-cache | last-modified-cache | "
                    + "directory-watcher-cache");
        }
    }

    @Bean
    public PackageLifeCycleFactory lifeCycleFactory(
        @Qualifier("corePackageLifecycleFactory") PackageLifeCycleFactory corePackageLifeCycleFactory,
        AutoMigratingClassloaderComponentFactory classloaderPackageComponentFactory,
        CacheManagerComponentFactory cacheManagerFactory,
        GroovyExtensionModuleComponentFactory groovyExtensionModuleComponentFactory,
        GroovyCompilerEngineComponentFactory groovyCompilerEngineComponentFactory,
        ServiceContainerRegistryComponentFactory serviceContainerRegistryComponentFactory,
        SolrComponentFactory solrComponentFactory,
        SpringContextComponentFactory springContextComponentFactory,
        TomcatWebappComponentFactory tomcatWebappComponentFactory, PackageLifeCycleEventPublisher eventPublisher) {


        Map<Predicate<MartiniPackage>, PackageLifeCycleFactory> factories = new HashMap<>();
        // Packages named "core" use the core lifecycle factory; all others fall through to the
        // default factory below.
        factories.put(p -> p.getName().equals("core"), corePackageLifeCycleFactory);

        // adding all of the initializers and starters for order
        List<PackageComponentFactory<? extends PackageComponent>> initializers = new ArrayList<>();
        // Components are split into initializers and starters, and list order is kept. Moving an
        // entry changes the sequence in which that component is handled relative to the others.
        initializers.add(classloaderPackageComponentFactory);
        initializers.add(groovyExtensionModuleComponentFactory);
        initializers.add(groovyCompilerEngineComponentFactory);
        initializers.add(serviceContainerRegistryComponentFactory);
        initializers.add(cacheManagerFactory);

        List<PackageComponentFactory<? extends PackageComponent>> starters = new ArrayList<>();
        starters.add(solrComponentFactory);
        starters.add(springContextComponentFactory);
        starters.add(tomcatWebappComponentFactory);

        DefaultPackageLifeCycleFactory lifeCycleFactory = new DefaultPackageLifeCycleFactory(initializers, starters);
        lifeCycleFactory.setLifeCyclePublisher(eventPublisher);
        return new DelegatingPackageLifeCycleFactory(factories, lifeCycleFactory);
    }

    @Bean
    public VersionMatcher versionMatcher() {
        return new IvyVersionMatcher();
    }

    /*
     * This is the resolver all other services should use for resolving dependencies.
     */
    @Bean
    @Primary
    public MartiniPackageDependencyResolver dependencyResolver(PackageConfigRepository packageConfigRepository, VersionMatcher versionMatcher) {

        // This is the primary resolver; it resolves only against the composite @Primary config
        // repository.
        return new DefaultMartiniPackageDependencyResolver(packageConfigRepository, versionMatcher);
    }

    @Bean
    PackageLifeCycleListener packageLifeCycleListener(MartiniEventPublisher eventPublisher) {
        return new DelegatingPackageLifeCycleListener(eventPublisher);
    }

    /**
     * Only delete does work. When a package info is removed, each closeable registered under the
     * same key is closed.
     */
    private class PackageInfoRemovalListener implements CacheWriter<String, Object> {

        @Override
        public void write(@Nonnull String key, @Nonnull Object value) {
            //no op
        }

        @Override
        public void delete(@Nonnull String key, @Nullable Object value, @Nonnull RemovalCause cause) {
            // The closeables leave the multimap (none for an unknown key) and are closed.
            // An IOException from one closeable is logged and the rest are still closed.
            closeables.removeAll(key).forEach(closeable -> {
                try {
                    closeable.close();
                } catch (IOException e) {
                    logger.warn("Failed to close " + closeable, e);
                }
            });
        }
    }


}
