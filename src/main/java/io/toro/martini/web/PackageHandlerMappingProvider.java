/*
 * Acts as a single Spring HandlerMapping in front of per-package handler mappings, which it keeps
 * in a concurrent map keyed by package name. A package start, a class loader reload, or a file
 * change with a watched extension leads to reloadMappings. reloadMappings debounces per package,
 * then rebuilds that package's list from every PackageHandlerMappingFactory; a package stop
 * removes its entry. getHandler asks each package's mappings in turn and adds per-package
 * interceptors to the first match, falling back to notFoundHandlerMapping. init must run on
 * context refresh to subscribe to the three event registries; without it no events arrive.
 */
package io.toro.martini.web;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import io.toro.martini.common.Debouncer;
import io.toro.martini.common.ProcessRenewingDebouncer;
import io.toro.martini.ipackage.ClassloaderReloadEventListener;
import io.toro.martini.ipackage.ClassloaderReloadEventListenerRegistry;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.MartiniPackageProvider;
import io.toro.martini.ipackage.PackageLifeCycleEventListenerRegistry;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.ipackage.PackageState;
import io.toro.martini.ipackage.exception.PackageIllegalStateException;
import io.toro.martini.ipackage.fs.FileEventListener;
import io.toro.martini.ipackage.fs.PackageFileEvent;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.ipackage.fs.PackagePath;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

public class PackageHandlerMappingProvider implements HandlerMapping, PackageLifeCycleListener, Ordered,
        ClassloaderReloadEventListener, FileEventListener {

    private static final Logger logger = LoggerFactory.getLogger(PackageHandlerMappingProvider.class);

    /**
     * Package name to its handler mappings, sorted by order; each list is replaced whole on reload
     * and not changed in place.
     */
    private final Map<String, List<HandlerMapping>> packageHandlerMappings;
    private final MartiniPackageProvider packageProvider;
    private final List<PackageHandlerInterceptorFactory> packageHandlerInterceptorFactories;
    private final List<PackageHandlerMappingFactory> packageHandlerMappingFactories;

    private HandlerMapping notFoundHandlerMapping;
    /**
     * Extensions, as PackagePath.getExtension returns them, whose file events trigger a reload;
     * empty by default, so file events reload nothing until this is set.
     */
    private Set<String> watchedExtensions;
    private Debouncer debouncer;


    public PackageHandlerMappingProvider(
            MartiniPackageProvider packageProvider,
            List<PackageHandlerInterceptorFactory> packageHandlerInterceptorFactories,
            List<PackageHandlerMappingFactory> packageHandlerMappingFactories) {
        this.packageProvider = Objects.requireNonNull(packageProvider, "null packageProvider");
        this.packageHandlerMappingFactories = Objects.requireNonNull(packageHandlerMappingFactories, "null packageHandlerMappingFactories");
        this.packageHandlerInterceptorFactories = Objects.requireNonNull(packageHandlerInterceptorFactories, "null packageHandlerInterceptorFactories");
        this.packageHandlerMappings = Maps.newConcurrentMap();
        this.watchedExtensions = Collections.emptySet();
        this.debouncer = ProcessRenewingDebouncer.create(128, 5000L, 100L, TimeUnit.MILLISECONDS);
    }

    public void setNotFoundHandlerMapping(HandlerMapping notFoundHandlerMapping) {
        this.notFoundHandlerMapping = notFoundHandlerMapping;
    }

    public void setWatchedExtensions(Set<String> watchedExtensions) {
        this.watchedExtensions = watchedExtensions;
    }

    public void setDebouncer(Debouncer debouncer) {
        this.debouncer = debouncer;
    }

    @EventListener
    public void init(ContextRefreshedEvent event) {
        // Each registry is subscribed in its own try, so a missing bean for one does not block the
        // other two subscriptions; failures are logged, not thrown.
        try {
            PackageLifeCycleEventListenerRegistry registry = event.getApplicationContext().getBean(PackageLifeCycleEventListenerRegistry.class);
            registry.subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to add to life cycle listener registry. Martini may not work as expected.", e);
        }

        try {
            ClassloaderReloadEventListenerRegistry registry = event.getApplicationContext()
                    .getBean(ClassloaderReloadEventListenerRegistry.class);
            registry.subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to add to classloader reload event listener registry. Martini may not work as expected.", e);
        }

        try {
            PackageFileEventListenerRegistry registry = event.getApplicationContext()
                    .getBean(PackageFileEventListenerRegistry.class);
            registry.subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to add to file event listener registry. Martini may not work as expected.", e);
        }
    }

    @VisibleForTesting
    Map<String, List<HandlerMapping>> getPackageHandlerMappings() {
        return packageHandlerMappings;
    }

    // ========================================================
    // PackageLifeCycleListener Implementation
    // ========================================================
    @Override
    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event, PackageLifecyleErrorConsumer errorConsumer) {
        // Only STOP events matter here; removing the entry makes getHandler stop matching this
        // package's routes.
        if (!PackageLifecycleEventType.STOP.equals(event)) return;

        String key = martiniPackage.getName();
        Collection<HandlerMapping> handlerMappings = packageHandlerMappings.remove(key);
        // A package with no entry, such as one whose mappings were never built, returns without
        // logging.
        if (handlerMappings == null || handlerMappings.isEmpty()) return;

        logger.debug("Removed '{}' handler mapping(s) for package '{}'", handlerMappings.size(), key);
    }

    @Override
    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex, PackageLifecyleErrorConsumer errorConsumer) {
        // Only a START that finished without an error builds mappings; a failed start leaves the
        // map unchanged.
        if (!PackageLifecycleEventType.START.equals(event)) return;

        if (ex != null) {
            logger.debug("Martini Package encountered an error during start up. Skipping registration of mapping");
            return;
        }

        reloadMappings(martiniPackage);
    }

    @VisibleForTesting
    void reloadMappings(MartiniPackage martiniPackage) {
        String key = martiniPackage.getName();
        // Keyed by package name, so bursts of events for one package are debounced together while
        // other packages stay independent.
        debouncer.debounce(key, () -> {
            // State is checked when the debounced task runs, not when it was scheduled, so a
            // package that stopped in between is not remapped.
            if (PackageState.isStarted(martiniPackage.getState())) {
                // Factories that throw yield null through create and are dropped; the rest are
                // sorted by order value, lowest first.
                List<HandlerMapping> handlerMappings = packageHandlerMappingFactories.stream()
                        .map(f -> create(f, martiniPackage))
                        .filter(Objects::nonNull).sorted(OrderComparator.INSTANCE).collect(Collectors.toList());
                // If no factory produced a mapping, the old entry is kept rather than replaced
                // with an empty list.
                if (handlerMappings.isEmpty()) return;

                Collection<HandlerMapping> existing = packageHandlerMappings.getOrDefault(key, Collections.emptyList());
                logger.debug("Replaced '{}' handler mapping(s) with '{}' new handler mapping(s) for package '{}'", existing.size(),
                        handlerMappings.size(), key);

                // Swapped in with one put, so getHandler sees either the whole old list or the
                // whole new one.
                packageHandlerMappings.put(key, handlerMappings);
            }
        });
    }

    // ========================================================
    // ClassloaderReloadEventListener Implementation
    // ========================================================

    @Override
    public void onReload(MartiniPackage martiniPackage) {
        reloadMappings(martiniPackage);
    }

    // ========================================================
    // FileEventListener Implementation
    // ========================================================

    @Override
    public void onEvent(PackageFileEvent packageFileEvent) {
        PackagePath path = packageFileEvent.getPath();
        if (!shouldReload(path)) return;

        try {
            // getLoadedPackage throws PackageIllegalStateException when the package is not in an
            // expected state; that case is only logged at debug level.
            MartiniPackage thePackage = packageProvider.getLoadedPackage(path.getPackageName());
            reloadMappings(thePackage);
        } catch (PackageIllegalStateException e) {
            logger.debug("Unable to reload mappings of '{}', due to the package being in state '{}', but is expected to be in state '{}'.",
                    path.getPackageName(), e.getCurrentState(), e.getExpectedStates());
        }
    }

    // ========================================================
    // HandlerMapping Implementation
    // ========================================================
    @Override
    public HandlerExecutionChain getHandler(HttpServletRequest request) throws Exception {
        // The size is read once, and the loop stops after that many entries even if packages are
        // added meanwhile. Packages are tried in the concurrent map's iteration order, which
        // follows neither package name nor start order.
        int mappingSize = packageHandlerMappings.size();
        Iterator<Map.Entry<String, List<HandlerMapping>>> mappingsIterator = packageHandlerMappings.entrySet().iterator();

        for (int i = 0; i < mappingSize && mappingsIterator.hasNext(); i++) {
            Map.Entry<String, List<HandlerMapping>> mappingEntry = mappingsIterator.next();
            List<HandlerMapping> handlerMappings = mappingEntry.getValue();

            int handlerMappingsCount = handlerMappings.size();
            // Within a package, mappings are tried in their sorted order, and the first non-null
            // chain wins.
            for (int j = 0; j < handlerMappingsCount; j++) {
                HandlerMapping handlerMapping = handlerMappings.get(j);
                HandlerExecutionChain handler = handlerMapping.getHandler(request);

                if (handler != null) {
                    String packageName = mappingEntry.getKey();
                    logger.trace("Request '{}' matched by '{}' from package '{}'", request.getRequestURI(), handler, packageName);
                    // This returns null if the package is no longer started, and in that case the
                    // not-found mapping is not consulted.
                    return createPackageHandlerExecutionChain(packageName, handler);
                }
            }
        }

        // The optional notFoundHandlerMapping gets a turn only when no package matched; returning
        // null lets DispatcherServlet try its next HandlerMapping.
        if (notFoundHandlerMapping != null) {
            return notFoundHandlerMapping.getHandler(request);
        }

        return null;
    }

    @Override
    public int getOrder() {
        // Among DispatcherServlet's mappings, this one is consulted after those with smaller order
        // values.
        return Ordered.LOWEST_PRECEDENCE - 10;
    }

    // ======================================
    // Package Private Methods
    // ======================================
    static HandlerMapping create(PackageHandlerMappingFactory factory, MartiniPackage martiniPackage) {
        try {
            return factory.create(martiniPackage);
        } catch (Throwable ex) {
            logger.warn("Tried to create handler mapping for package '{}' using '{}', but got an exception. This'll be skipped ({})",
                    martiniPackage.getName(), factory, ex.getMessage());
            return null;
        }
    }

    // ======================================
    // Private Methods
    // ======================================
    private HandlerExecutionChain createPackageHandlerExecutionChain(String packageName, HandlerExecutionChain handler) {
        // The package is looked up again at request time, so a match from a package that has since
        // left the started state is dropped.
        MartiniPackage thePackage = packageProvider.getLoadedPackage(packageName);
        if (!PackageState.isStarted(thePackage.getState())) return null;

        // Interceptors are created fresh for each matched request and added to the chain after
        // those it already carries; null results are skipped.
        for (PackageHandlerInterceptorFactory factory : packageHandlerInterceptorFactories) {
            HandlerInterceptor interceptor = factory.create(thePackage);
            if (interceptor != null) {
                handler.addInterceptor(interceptor);
            }
        }

        return handler;
    }

    /**
     * A directory event reloads if any regular file anywhere beneath it has a watched extension;
     * for example, a folder holding a.groovy reloads when watchedExtensions contains "groovy", and
     * an untraversable directory counts as no match. A single file reloads only on its own
     * extension, and a file without one never does.
     */
    private boolean shouldReload(PackagePath path) {
        Predicate<String> ext = s -> watchedExtensions.contains(s);

        if (PackagePath.isDirectory(path)) {
            try (Stream<PackagePath> walk = path.walk()) {
                return walk
                        .filter(it -> PackagePath.isRegularFile(it))
                        .map(it -> it.getExtension().orElse("")).anyMatch(ext);
            } catch (IOException e) {
                return false;
            }
        } else {
            return path.getExtension().filter(ext).isPresent();
        }
    }
}
