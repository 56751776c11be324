/*
 * Coordinates package operations over a package repository, a package info service, a dependency
 * resolver and a life cycle manager. Each public load, start, stop or unload first takes a permit
 * from a fair semaphore in inPool. It then works through the package and, if asked, its parents or
 * children, each single step under that package's ReentrantLock via withLock. The same
 * lockTimeoutMs bounds the wait for a permit and for each lock. loadSingle builds a fresh
 * DefaultMartiniPackage from its PackageInfo, saves it and hands it to the life cycle manager; the
 * other single steps read the held package's state and call only the step that state allows.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads, starts, stops and unloads packages. At most {@code concurrency} operations run at once,
 * and one package is worked on by one thread at a time (a per-package lock, waited for at most
 * {@link #setLockTimeoutMs lock timeout}). Parents and children are handled one package at a
 * time, each under its own lock: parents (in dependency order) before the package when loading or
 * starting, children (dependents first) before it when stopping or unloading. A package that fails
 * to load stays held in state UNLOADED, so its errors can still be read.
 */
final class DefaultPackageManager implements PackageManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPackageManager.class);
    /**
     * Name of the package that destroy unloads after all others.
     */
    private static final String CORE_PACKAGE = "core";

    /**
     * Bounds how many public operations run at once; it is fair, so waiting callers get permits in
     * arrival order. A concurrency of zero leaves no permit, so every call times out.
     */
    private final Semaphore pool;
    private final MartiniPackageDependencyResolver dependencyResolver;
    private final PackageLifeCycleManager lifeCycleManager;
    private final MartiniPackageRepository packageRepository;
    private final PackageInfoService packageInfoService;
    /**
     * One lock per package name, created on first use; entries are only ever added.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    /**
     * Default wait of 120,000 ms, used both for a pool permit and for each package lock.
     */
    private volatile long lockTimeoutMs = 120_000L;
    /**
     * Volatile so that a destroy on one thread is seen by the check in inPool on others.
     */
    private volatile boolean destroyed;

    DefaultPackageManager(int concurrency, MartiniPackageDependencyResolver dependencyResolver,
                          PackageLifeCycleManager lifeCycleManager, MartiniPackageRepository packageRepository,
                          PackageInfoService packageInfoService) {
        this.pool = new Semaphore(concurrency, true);
        this.dependencyResolver = Objects.requireNonNull(dependencyResolver, "dependencyResolver is null");
        this.lifeCycleManager = Objects.requireNonNull(lifeCycleManager, "lifeCycleManager is null");
        this.packageRepository = Objects.requireNonNull(packageRepository, "packageRepository is null");
        this.packageInfoService = Objects.requireNonNull(packageInfoService, "packageInfoService is null");
    }

    /**
     * Affects waits that start afterwards; a wait already in progress keeps the value it read.
     */
    void setLockTimeoutMs(long lockTimeoutMs) {
        this.lockTimeoutMs = lockTimeoutMs;
    }

    @Override
    public void loadPackage(String packageName, boolean resolveParent) throws PackageLifeCycleException {
        inPool(packageName, () -> {
            if (resolveParent) {
                // Parents come from the resolver in loading order, so each is loaded after the
                // packages it depends on; loadSingle skips those already held in a state other
                // than UNLOADED. The whole chain runs on the one permit taken by inPool.
                for (String parent : parents(packageName)) {
                    loadSingle(parent);
                }
            }
            // Reached only when every parent step returned; a failure partway leaves the parents
            // already loaded as they are.
            loadSingle(packageName);
        });
    }

    @Override
    public void startPackage(String packageName, boolean resolveParent) throws PackageLifeCycleException {
        inPool(packageName, () -> {
            if (resolveParent) {
                for (String parent : parents(packageName)) {
                    startSingle(parent);
                }
            }
            // startSingle loads a package not yet held. Without resolveParent the package itself
            // is still loaded, but its parents must already be loaded or loadSingle throws.
            startSingle(packageName);
        });
    }

    @Override
    public void stopPackage(String packageName, boolean resolveChild) throws PackageLifeCycleException {
        inPool(packageName, () -> {
            if (resolveChild) {
                // Children come dependents first, so a package is stopped before anything it
                // depends on; a child that is not STARTED is left alone.
                for (String child : children(packageName)) {
                    stopSingle(child);
                }
            }
            stopSingle(packageName);
        });
    }

    @Override
    public void unloadPackage(String packageName, boolean resolveChild) throws PackageLifeCycleException {
        // Goes through the private unload, which destroy also uses without a permit.
        inPool(packageName, () -> unload(packageName, resolveChild));
    }

    @Override
    public Optional<MartiniPackage> getPackage(String packageName) {
        return packageRepository.getPackage(packageName);
    }

    @Override
    public void writePackageExceptions(String packageName, OutputStream outputStream, PackageExceptionsWriteMode writeMode)
            throws IOException {
        // A name that is not held writes nothing and leaves the stream untouched.
        Optional<MartiniPackage> martiniPackage = packageRepository.getPackage(packageName);
        if (martiniPackage.isPresent()) {
            martiniPackage.get().getErrorCollector().write(outputStream, writeMode);
        }
    }

    /**
     * Unloads every held package, the core package last; each with the packages depending on it
     * first.
     */
    @Override
    public void destroy() {
        // Set first so load, start, stop and unload requests are refused from here on; operations
        // already past the check in inPool carry on.
        destroyed = true;
        List<String> names = new ArrayList<>();
        // The predicate accepts every held package; core is held back so it can be appended last.
        for (MartiniPackage martiniPackage : packageRepository.getPackages(p -> true)) {
            if (!CORE_PACKAGE.equals(martiniPackage.getName())) {
                names.add(martiniPackage.getName());
            }
        }
        if (packageRepository.getPackage(CORE_PACKAGE).isPresent()) {
            names.add(CORE_PACKAGE);
        }
        for (String name : names) {
            try {
                // Unloads with children first. A child unloaded earlier in the loop is already
                // gone from the repository, so unloadSingle returns at once for it. No pool permit
                // is taken here, but each step still waits for the package lock.
                unload(name, true);
            } catch (Throwable e) {
                // A failure is logged and the loop moves on, so one package that cannot be
                // unloaded does not keep the rest loaded.
                logger.error("Unable to unload Martini Package '{}' while shutting down", name, e);
            }
        }
    }

    private void unload(String packageName, boolean resolveChild) throws PackageLifeCycleException {
        // Children are fetched once up front, and each is unloaded under its own lock before the
        // package itself.
        if (resolveChild) {
            for (String child : children(packageName)) {
                unloadSingle(child);
            }
        }
        unloadSingle(packageName);
    }

    private void loadSingle(String packageName) throws PackageLifeCycleException {
        withLock(packageName, () -> {
            // A package held as LOADED or STARTED is left as it is, so loading twice is a no-op.
            // One held as UNLOADED, after a failed earlier load, is rebuilt from scratch.
            Optional<MartiniPackage> held = packageRepository.getPackage(packageName);
            if (held.isPresent() && held.get().getState() != PackageState.UNLOADED) {
                return;
            }
            PackageInfo info = packageInfoService.findByName(packageName)
                    .orElseThrow(() -> new PackageLifeCycleException("Martini Package '" + packageName + "' does not exist"));
            // every dependency must exist in a matching version, also when the parents are not loaded along
            parents(packageName);

            List<MartiniPackage> parents = new ArrayList<>();
            // Only direct dependencies become parent packages. Each must already be held and pass
            // the loaded-state predicate, so loadPackage with resolveParent false fails when the
            // parents were never loaded.
            for (PackageDependency dependency : info.getConfig().getPackageDependencies()) {
                MartiniPackage parent = packageRepository.getPackage(dependency.getName())
                        .filter(PackageFunction.loadedStatePredicate())
                        .orElseThrow(() -> new PackageLifeCycleException("Martini Package '" + packageName
                                + "' depends on '" + dependency.getName() + "', which is not loaded"));
                parents.add(parent);
            }

            DefaultMartiniPackage martiniPackage = new DefaultMartiniPackage(info);
            martiniPackage.setParentPackages(parents);
            // Saved before the life cycle load, so a package whose load throws is still held and
            // its error collector stays reachable through writePackageExceptions.
            packageRepository.save(martiniPackage);
            lifeCycleManager.load(martiniPackage);
        });
    }

    private void startSingle(String packageName) throws PackageLifeCycleException {
        withLock(packageName, () -> {
            MartiniPackage martiniPackage = packageRepository.getPackage(packageName).orElse(null);
            // Nothing held, or a failed load: load it first. The nested loadSingle takes the same
            // ReentrantLock again, which a reentrant lock allows on the owning thread.
            if (martiniPackage == null || martiniPackage.getState() == PackageState.UNLOADED) {
                loadSingle(packageName);
                martiniPackage = packageRepository.getPackage(packageName).orElseThrow(
                        () -> new PackageLifeCycleException("Martini Package '" + packageName + "' is not loaded"));
            }
            // Checked after the possible load, so a package already STARTED is not started again
            // and any state other than LOADED is left alone.
            if (martiniPackage.getState() == PackageState.LOADED) {
                lifeCycleManager.start(martiniPackage);
            }
        });
    }

    private void stopSingle(String packageName) throws PackageLifeCycleException {
        withLock(packageName, () -> {
            Optional<MartiniPackage> martiniPackage = packageRepository.getPackage(packageName);
            // Stopping is a no-op for a missing package or one in any state other than STARTED.
            if (martiniPackage.isPresent() && martiniPackage.get().getState() == PackageState.STARTED) {
                lifeCycleManager.stop(martiniPackage.get());
            }
        });
    }

    private void unloadSingle(String packageName) throws PackageLifeCycleException {
        withLock(packageName, () -> {
            MartiniPackage martiniPackage = packageRepository.getPackage(packageName).orElse(null);
            if (martiniPackage == null) {
                return;
            }
            // The state is read again before each step because stop and unload change it. For
            // example, STARTED goes to LOADED by stop, then to UNLOADED by unload, then is
            // removed, all in one call.
            if (martiniPackage.getState() == PackageState.STARTED) {
                lifeCycleManager.stop(martiniPackage);
            }
            if (martiniPackage.getState() == PackageState.LOADED) {
                lifeCycleManager.unload(martiniPackage);
            }
            if (martiniPackage.getState() == PackageState.UNLOADED) {
                // Removed from the repository only once fully unloaded; if stop or unload throws,
                // the package stays held.
                packageRepository.remove(packageName);
            }
        });
    }

    /**
     * @return the names of the packages the package depends on, in loading order
     */
    private List<String> parents(String packageName) throws PackageLifeCycleException {
        // Reads the config from the info service rather than the repository, so it also works for
        // packages not yet loaded.
        PackageConfig config = packageInfoService.findByName(packageName)
                .orElseThrow(() -> new PackageLifeCycleException("Martini Package '" + packageName + "' does not exist"))
                .getConfig();
        try {
            return names(dependencyResolver.resolveParents(config));
        } catch (IllegalStateException e) {
            throw new PackageLifeCycleException("Unable to resolve the dependencies of Martini Package '" + packageName
                    + "': " + e.getMessage(), e);
        }
    }

    /**
     * @return the names of the packages depending on the package, dependents first
     */
    private List<String> children(String packageName) {
        // Prefers the config of the held package and falls back to the info service; if neither
        // knows the name, the result is an empty list.
        Optional<PackageConfig> config = packageRepository.getPackage(packageName)
                .map(p -> p.getInfo().getConfig());
        if (!config.isPresent()) {
            config = packageInfoService.findByName(packageName).map(PackageInfo::getConfig);
        }
        return config.map(c -> names(dependencyResolver.resolveChildren(c))).orElseGet(ArrayList::new);
    }

    private static List<String> names(Collection<MartiniPackageDependencyResolver.DependencyNode> nodes) {
        List<String> names = new ArrayList<>();
        for (MartiniPackageDependencyResolver.DependencyNode node : nodes) {
            // Each node is reduced to its package name, and the resolver's order is kept.
            names.add(node.getNode().getName());
        }
        return names;
    }

    private void inPool(String packageName, Operation operation) throws PackageLifeCycleException {
        // Checked before waiting for a permit; an operation already past this point carries on
        // even if destroy runs meanwhile.
        if (destroyed) {
            throw new PackageLifeCycleException("The package manager is shut down; Martini Package '" + packageName
                    + "' is left as it is");
        }
        boolean acquired;
        try {
            acquired = pool.tryAcquire(lockTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, before
            // reporting the failure.
            Thread.currentThread().interrupt();
            throw new PackageLifeCycleException("Interrupted while waiting to process Martini Package '" + packageName + "'", e);
        }
        if (!acquired) {
            throw new PackageLifeCycleException("Timed out waiting to process Martini Package '" + packageName + "'");
        }
        try {
            operation.run();
        } finally {
            // Released in finally, so a failing operation still frees its permit.
            pool.release();
        }
    }

    private void withLock(String packageName, Operation operation) throws PackageLifeCycleException {
        // computeIfAbsent hands every thread asking for one name the same lock instance.
        ReentrantLock lock = locks.computeIfAbsent(packageName, k -> new ReentrantLock());
        boolean locked;
        try {
            // Reentrant: a thread already holding this lock, as when startSingle calls loadSingle,
            // gets it again at once.
            locked = lock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PackageLifeCycleException("Interrupted while waiting for the lock of Martini Package '" + packageName + "'", e);
        }
        if (!locked) {
            throw new PackageLifeCycleException("Timed out after " + lockTimeoutMs + " ms waiting for the lock of Martini Package '"
                    + packageName + "'");
        }
        try {
            operation.run();
        } finally {
            // Released in finally; a reentrant hold is released once per acquisition, so nested
            // calls unwind correctly.
            lock.unlock();
        }
    }

    /**
     * Like Runnable but allowed to throw PackageLifeCycleException, so the lambdas can pass life
     * cycle failures to the caller.
     */
    @FunctionalInterface
    private interface Operation {
        void run() throws PackageLifeCycleException;
    }

    /**
     * A read-only view of a package, handed to code outside the package machinery (for example the
     * service container registry factories): it reads through to the package and refuses every
     * change.
     */
    static final class ProtectedMartiniPackage extends MartiniPackage {

        /**
         * The wrapped package. Every read is forwarded on each call, so the view follows the
         * wrapped package's state changes.
         */
        private final MartiniPackage delegate;

        ProtectedMartiniPackage(MartiniPackage delegate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public PackageInfo getInfo() {
            return delegate.getInfo();
        }

        @Override
        public PackageState getState() {
            return delegate.getState();
        }

        @Override
        public ClassLoader getClassLoader() {
            return delegate.getClassLoader();
        }

        @Override
        public void setClassloader(ClassLoader classloader) {
            // Refuses the change whatever the argument; the feature, parent and registry setters
            // below do the same.
            throw new UnsupportedOperationException("Martini Package '" + getName() + "' cannot be changed here");
        }

        @Override
        public <R extends Feature> R getFeature(Class<R> featureClass) {
            return delegate.getFeature(featureClass);
        }

        @Override
        public Map<Class<? extends Feature>, Feature> getFeatures() {
            return delegate.getFeatures();
        }

        @Override
        Class<? extends Feature> addFeature(Feature feature) {
            throw new UnsupportedOperationException("Martini Package '" + getName() + "' cannot be changed here");
        }

        @Override
        Feature removeFeature(Class<? extends Feature> feature) {
            throw new UnsupportedOperationException("Martini Package '" + getName() + "' cannot be changed here");
        }

        @Override
        public Collection<MartiniPackage> getParentPackages() {
            return delegate.getParentPackages();
        }

        @Override
        void setParentPackages(Collection<MartiniPackage> parentPackages) {
            throw new UnsupportedOperationException("Martini Package '" + getName() + "' cannot be changed here");
        }

        @Override
        public CompositeServiceContainerRegistry getServiceContainerRegistry() {
            return delegate.getServiceContainerRegistry();
        }

        @Override
        void setServiceContainerRegistry(CompositeServiceContainerRegistry serviceContainerRegistry) {
            throw new UnsupportedOperationException("Martini Package '" + getName() + "' cannot be changed here");
        }

        @Override
        PackageErrorCollector getErrorCollector() {
            return delegate.getErrorCollector();
        }
    }
}
