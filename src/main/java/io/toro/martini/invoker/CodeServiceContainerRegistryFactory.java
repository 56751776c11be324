/*
 * Builds, for each package, a composite registry that maps six type keys to service container
 * registries, and keeps the resolved containers in one cache per package name. create first drops
 * any existing cache for the package and then builds each registry. The class, java and groovy
 * registries pass through cacheResolver, which reuses or creates the package's entry in cacheMap
 * using the strategy chosen from properties, so those three share one cache instance. As a
 * lifecycle listener, the factory drops and closes a package's cache before an UNLOAD event.
 * cacheResolver does the same when infoService no longer knows the package or the package is
 * unloading. cacheMap is shared across calls, so it is a ConcurrentHashMap.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import groovy.lang.MetaMethod;

import io.toro.martini.GroovyMethods;
import io.toro.martini.endpoint.DirectoryWatcher;
import io.toro.martini.exception.ToroException;
import io.toro.martini.ipackage.GroovyFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.PackageInfoService;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.ipackage.PackageState;
import io.toro.martini.ipackage.exception.FeatureNotSupported;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.spring.SpringFeatureConfigReader;
import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.ToroProperties;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.codehaus.groovy.reflection.CachedClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the per-package set of service container registries, one per type key, and keeps one
 * container cache per package name until that package is unloaded or its registry is made anew.
 */
final class CodeServiceContainerRegistryFactory implements ServiceContainerRegistryFactory, PackageLifeCycleListener {

    // states in which the cache has to be cleaned and its resources (like IO) released
    private static final Set<PackageState> STATES_CLEANUP_CACHE = ImmutableSet.of(PackageState.UNLOADING, PackageState.UNLOADED);
    private static final Logger logger = LoggerFactory.getLogger(CodeServiceContainerRegistryFactory.class);
    /**
     * Property that selects the cache kind in getCacheStrategy; when it is absent, "event-aware"
     * is used.
     */
    private static final String CACHING_STRATEGY_PROPERTY_KEY = "servicegroup.caching.strategy";
    private static final String CACHING_INTERVAL_PROPERTY_KEY = "servicegroup.caching.interval";
    /**
     * Interval handed to TimedServiceContainerCache when the "interval" strategy is chosen and
     * CACHING_INTERVAL_PROPERTY_KEY is not set.
     */
    private static final long DEFAULT_CACHING_INTERVAL = 30_000;

    private final ToroProperties properties;
    private final DirectoryWatcher directoryWatcher;
    /**
     * Keyed by package name. An entry is created lazily by cacheResolver and removed, and closed
     * if Closeable, by cleanUpCache.
     */
    private final Map<String, Cache<String, ServiceContainer>> cacheMap;
    private final PackageFileEventListenerRegistry eventRegistry;
    private final PackageInfoService infoService;
    private final SpringFeatureConfigReader springFeatureConfigReader;

    /**
     * Every argument is required; a null one fails fast with a NullPointerException that names it.
     */
    CodeServiceContainerRegistryFactory(ToroProperties properties, DirectoryWatcher directoryWatcher, PackageFileEventListenerRegistry eventRegistry,
                                        PackageInfoService infoService, SpringFeatureConfigReader springFeatureConfigReader) {
        this.properties = Objects.requireNonNull(properties, "properties is null");
        this.directoryWatcher = Objects.requireNonNull(directoryWatcher, "directoryWatcher is null");
        this.eventRegistry = Objects.requireNonNull(eventRegistry, "eventRegistry is null");
        this.infoService = Objects.requireNonNull(infoService, "infoService is null");
        this.springFeatureConfigReader = Objects.requireNonNull(springFeatureConfigReader, "springFeatureConfigReader is null");
        this.cacheMap = new ConcurrentHashMap<>();
    }

    @Override
    public CompositeServiceContainerRegistry create(MartiniPackage thePackage) {
        // A registry made anew (over a new class loader) must not serve containers cached from the old one
        cleanUpCache(thePackage);
        // The same interceptor list wraps the class, java, groovy and bean registries; the two
        // extension registries get no interceptors.
        List<ServiceInterceptor> interceptors = ImmutableList.of(
                new PropertyInjectingServiceInterceptor(thePackage)
        );
        CompositeServiceContainerRegistry registry = new CompositeServiceContainerRegistry();
        // The class and java registries each call cacheResolver, so the second call finds the
        // cache stored by the first and both share it.
        registry.register("class", classRegistry(thePackage, interceptors));
        registry.register("java", javaRegistry(thePackage, interceptors));
        registry.register("bean", springRegistry(thePackage, interceptors));
        registry.register("groovy", groovyRegistry(thePackage, interceptors));
        registry.register("groovy-extension", groovyExtensionRegistry(thePackage));
        registry.register("gloop-service", gloopServiceExtensionRegistry(thePackage));

        logger.debug("Created service container registry '{}' for package '{}'", registry, thePackage);
        return registry;
    }

    @Override
    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event, PackageLifecyleErrorConsumer errorConsumer) {
        // Only UNLOAD releases the cache here; other events leave it in place, and after does
        // nothing for any event.
        if (PackageLifecycleEventType.UNLOAD.equals(event)) {
            cleanUpCache(martiniPackage);
        }
    }

    @Override
    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex, PackageLifecyleErrorConsumer errorConsumer) {
    }

    /**
     * Builds a new discoverer on each call: the two UI discoverers are combined and then scoped to
     * the package.
     */
    private ParameterDiscoverer parameterDiscoverer(MartiniPackage thePackage) {
        List<ParameterDiscoverer> discoverers = new LinkedList<>();

        discoverers.add(new UiMethodParameterDiscoverer());
        discoverers.add(new UiGroovyScriptParameterDiscoverer());

        CompositeParameterDiscoverer composite = new CompositeParameterDiscoverer(discoverers);

        return new PackageParameterDiscoverer(thePackage, composite);
    }

    /**
     * Resolves on the package's class loader and creates instances through
     * packageReflectedInstance; callers add caching outside this interceptor wrapper.
     */
    private ServiceContainerResolver classResolver(MartiniPackage thePackage, List<ServiceInterceptor> interceptors) {
        JavaServiceContainerResolver delegate = new JavaServiceContainerResolver(thePackage.getClassLoader());
        delegate.setInstanceProvider(packageReflectedInstance(thePackage));
        delegate.setParameterDiscoverer(parameterDiscoverer(thePackage));

        return new InterceptedServiceContainerResolver(delegate, interceptors);
    }

    /**
     * Returns the given resolver unchanged when caching is off for the package; otherwise it
     * returns the resolver wrapped around the package's shared cache.
     */
    @VisibleForTesting
    ServiceContainerResolver cacheResolver(ServiceContainerResolver resolver, MartiniPackage thePackage) {
        PackageState packageState = thePackage.getState();

        // the package is no longer known or is being unloaded: release its cache and resolve without caching
        if (!infoService.findByName(thePackage.getName()).isPresent() || STATES_CLEANUP_CACHE.contains(packageState)) {
            cleanUpCache(thePackage);
            return resolver;
        }

        // The first caching registry built for a package creates the cache, and later ones reuse
        // it.
        Cache<String, ServiceContainer> cacheStrategy = cacheMap.get(thePackage.getName());

        if (cacheStrategy == null) {
            cacheStrategy = getCacheStrategy(thePackage);
            // unknown caching strategy: resolve without caching
            if (cacheStrategy == null) {
                return resolver;
            }
            // A null strategy is never stored, so with an unknown strategy each call repeats
            // getCacheStrategy and its warning.
            cacheMap.put(thePackage.getName(), cacheStrategy);
        }

        return new CachingServiceContainerResolver(resolver, cacheStrategy);
    }

    @VisibleForTesting
    Map<String, Cache<String, ServiceContainer>> getCacheMap() {
        return cacheMap;
    }

    private ServiceContainerRegistry classRegistry(MartiniPackage thePackage, List<ServiceInterceptor> interceptors) {
        ServiceContainerResolver resolver = classResolver(thePackage, interceptors);
        resolver = cacheResolver(resolver, thePackage);

        // Class registry entries are looked up under the package home's "classes" directory.
        return new PackagePathServiceContainerRegistry(resolver,
                thePackage.getInfo().getHome().resolve("classes"),
                "class");
    }

    /**
     * Same resolver setup as classRegistry, but rooted at the package's service file directory.
     */
    private ServiceContainerRegistry javaRegistry(MartiniPackage thePackage, List<ServiceInterceptor> interceptors) {
        PackagePath baseDir = thePackage.getInfo().getServiceFile();
        ServiceContainerResolver resolver = classResolver(thePackage, interceptors);
        resolver = cacheResolver(resolver, thePackage);

        return new PackagePathServiceContainerRegistry(resolver, baseDir, "java");
    }

    private ServiceContainerRegistry groovyRegistry(MartiniPackage thePackage, List<ServiceInterceptor> interceptors) {
        GroovyMethods groovyMethods;

        try {
            // Groovy services need the "esb" bean; if the lookup throws ToroException, the package
            // gets the null registry and no groovy services.
            groovyMethods = (GroovyMethods) ApplicationUtils.getBean("esb");
        } catch (ToroException e) {
            return NullServiceContainerRegistry.INSTANCE;
        }

        PackagePath baseDir = thePackage.getInfo().getServiceFile();
        // Groovy bindings are built from the package's own properties together with the
        // GroovyMethods bean.
        BindingFactory bindingFactory = new ToroPropertiesBindingFactory(thePackage.getInfo().getPackageProperties(), groovyMethods);
        GroovyServiceContainerResolver delegate = new GroovyServiceContainerResolver(thePackage.getClassLoader(), bindingFactory);
        delegate.setInstanceProvider(packageReflectedInstance(thePackage));
        delegate.setParameterDiscoverer(parameterDiscoverer(thePackage));

        ServiceContainerResolver resolver = new InterceptedServiceContainerResolver(delegate, interceptors);
        resolver = cacheResolver(resolver, thePackage);

        return new PackagePathServiceContainerRegistry(resolver, baseDir, "groovy");
    }

    /**
     * No cacheResolver here, and the interceptors wrap the whole registry rather than a resolver.
     */
    private ServiceContainerRegistry springRegistry(MartiniPackage thePackage, List<ServiceInterceptor> interceptors) {
        SwitchingBeanRegistry beanRegistry = new SwitchingBeanRegistry(thePackage, springFeatureConfigReader);

        ServiceContainerRegistry registry = new SpringServiceContainerRegistry(beanRegistry, thePackage.getClassLoader());
        registry = new InterceptedServiceContainerRegistry(registry, interceptors);

        return registry;
    }

    private ServiceContainerRegistry groovyExtensionRegistry(MartiniPackage thePackage) {
        // Only the package named "core" exposes Groovy extension methods; every other package gets
        // the null registry.
        if (!"core".equals(thePackage.getName())) {
            return NullServiceContainerRegistry.INSTANCE;
        }

        try {
            Map<CachedClass, List<MetaMethod>> extensionModuleMethods = thePackage.getFeature(GroovyFeature.class).getExtensionModuleMethods();
            return new GroovyExtensionServiceContainerRegistry(extensionModuleMethods);
        } catch (FeatureNotSupported fns) {
            return NullServiceContainerRegistry.INSTANCE;
        }
    }

    private ServiceContainerRegistry gloopServiceExtensionRegistry(MartiniPackage thePackage) {
        // The same core-only rule applies, but with no feature check.
        if (!"core".equals(thePackage.getName())) {
            return NullServiceContainerRegistry.INSTANCE;
        }

        return new GloopExtensionServiceContainerRegistry(thePackage.getClassLoader());
    }

    private Function<Class, Object> packageReflectedInstance(MartiniPackage thePackage) {
        // The package is set before instantiation and removed in finally, so it is cleared even
        // when construction throws.
        return clazz -> {
            try {
                GroovyMethods.MartiniPackageSetter.setPackage(thePackage);
                return new ReflectedInstance(clazz).get();
            } finally {
                GroovyMethods.MartiniPackageSetter.removePackage();
            }
        };
    }

    private Cache<String, ServiceContainer> getCacheStrategy(MartiniPackage thePackage) {
        // The core package always gets a plain map cache, whatever the strategy property says.
        if (thePackage.getName().equals("core")) {
            return new SimpleMapServiceContainerCache();
        }

        PackagePath baseDir = thePackage.getInfo().getServiceFile();
        // For example, with strategy "interval" and no interval property, this yields
        // TimedServiceContainerCache(baseDir, 30000).
        String cacheStrategy = properties.getString(CACHING_STRATEGY_PROPERTY_KEY, "event-aware");
        switch (cacheStrategy) {
        case "watch-service":
            return new DirectoryWatcherServiceContainerCache(baseDir, directoryWatcher);
        case "interval":
            long interval = properties.getLong(CACHING_INTERVAL_PROPERTY_KEY, DEFAULT_CACHING_INTERVAL);
            return new TimedServiceContainerCache(baseDir, interval);
        case "event-aware":
            return FileEventListeningServiceContainerCache.create(eventRegistry);
        // Any other value disables caching: the null return is read by cacheResolver as "resolve
        // without cache".
        default:
            logger.warn("Expecting '{}' to be any of ['interval', 'event-aware', 'watch-service'], but got '{}'. " +
                    "As a result, service objects won't be cached.", CACHING_STRATEGY_PROPERTY_KEY, cacheStrategy);
            return null;
        }
    }

    private void cleanUpCache(MartiniPackage thePackage) {
        // Removing before closing means a later lookup cannot get the closed cache. A package with
        // no entry makes remove return null, and instanceof then skips closing.
        Cache<String, ServiceContainer> cacheStrategy = cacheMap.remove(thePackage.getName());

        if (cacheStrategy instanceof Closeable) {
            try {
                ((Closeable) cacheStrategy).close();
            } catch (IOException e) {
                // The failure is only logged, so create and unload carry on.
                logger.warn("Failed to release resources for [" + thePackage.getName() + "]. Memory leak may occur", e);
            }
        }
    }

}
