/*
 * Tracks one life cycle per package name in a concurrent map. load creates a life cycle through
 * the factory and registers it before running its load step, and drops it again if that step
 * fails. start, stop and unload look the life cycle up by name and fail for a package that is not
 * registered. A life cycle whose state is UNLOADED may be replaced by a new load, and unload
 * removes the entry only once the state reads UNLOADED.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the life cycle of each loaded package, by package name. Loading gives the package a new
 * life cycle, which then reports the package's state; unloading drops it.
 */
final class DefaultPackageLifeCycleManager implements PackageLifeCycleManager {

    private final PackageLifeCycleFactory lifeCycleFactory;
    /**
     * Keyed by package name, so two package objects with the same name share one entry.
     */
    private final Map<String, PackageLifeCycleFactory.PackageLifeCycle> lifeCycles = new ConcurrentHashMap<>();

    DefaultPackageLifeCycleManager(PackageLifeCycleFactory lifeCycleFactory) {
        this.lifeCycleFactory = Objects.requireNonNull(lifeCycleFactory, "lifeCycleFactory is null");
    }

    @Override
    public void load(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        String name = martiniPackage.getName();
        PackageLifeCycleFactory.PackageLifeCycle existing = lifeCycles.get(name);
        // An entry left in state UNLOADED does not block loading; the put below overwrites it.
        if (existing != null && existing.get() != PackageState.UNLOADED) {
            throw new PackageLifeCycleException("Martini Package '" + name + "' is already in state '" + existing.get() + "'");
        }
        PackageLifeCycleFactory.PackageLifeCycle lifeCycle = lifeCycleFactory.create(martiniPackage);
        // Only DefaultMartiniPackage instances get the life cycle as their state viewer; other
        // MartiniPackage types are registered without it.
        if (martiniPackage instanceof DefaultMartiniPackage) {
            ((DefaultMartiniPackage) martiniPackage).setLifeCycleStateViewer(lifeCycle);
        }
        lifeCycles.put(name, lifeCycle);
        try {
            lifeCycle.load();
        } catch (PackageLifeCycleException e) {
            // The two-argument remove drops the entry only while it still maps to this life cycle,
            // so an entry put by another load of the same name is kept.
            lifeCycles.remove(name, lifeCycle);
            throw e;
        }
    }

    @Override
    public void start(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        lifeCycle(martiniPackage).start();
    }

    @Override
    public void stop(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        lifeCycle(martiniPackage).stop();
    }

    @Override
    public void unload(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        PackageLifeCycleFactory.PackageLifeCycle lifeCycle = lifeCycle(martiniPackage);
        try {
            lifeCycle.unload();
        } finally {
            // Runs even when unload throws. A life cycle that reached UNLOADED is dropped, and one
            // left in any other state stays registered so a later call can find it again.
            if (lifeCycle.get() == PackageState.UNLOADED) {
                lifeCycles.remove(martiniPackage.getName(), lifeCycle);
            }
        }
    }

    private PackageLifeCycleFactory.PackageLifeCycle lifeCycle(MartiniPackage martiniPackage) throws PackageLifeCycleException {
        PackageLifeCycleFactory.PackageLifeCycle lifeCycle = lifeCycles.get(martiniPackage.getName());
        if (lifeCycle == null) {
            throw new PackageLifeCycleException("Martini Package '" + martiniPackage.getName() + "' is not loaded");
        }
        return lifeCycle;
    }
}
