/*
 * Each call runs one event on one package through that package's life cycle, which the manager
 * creates on load and drops after unload, so between those two the package's state comes from that
 * life cycle.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

/**
 * Runs the life-cycle events of packages, keeping one life cycle per package name.
 */
public interface PackageLifeCycleManager {

    /**
     * Loads a package; it is given its life cycle, which reports its state from then on.
     */
    void load(MartiniPackage martiniPackage) throws PackageLifeCycleException;

    void start(MartiniPackage martiniPackage) throws PackageLifeCycleException;

    void stop(MartiniPackage martiniPackage) throws PackageLifeCycleException;

    /**
     * Unloads a package; its life cycle is dropped once it is unloaded.
     */
    void unload(MartiniPackage martiniPackage) throws PackageLifeCycleException;
}
