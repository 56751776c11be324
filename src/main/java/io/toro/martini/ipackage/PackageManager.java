/*
 * Name-based control of packages: each call names the package and says whether to follow its
 * dependencies, so callers need not order loads and stops themselves. Loading and starting reach
 * towards the packages it depends on; stopping and unloading reach towards the packages depending
 * on it, so no dependant keeps running without what it needs.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;

/**
 * Moves packages through their life cycle.
 */
public interface PackageManager {

    /**
     * @param resolveParent also load the packages it depends on first
     */
    void loadPackage(String packageName, boolean resolveParent) throws PackageLifeCycleException;

    /**
     * Loads the package if needed, then starts it.
     *
     * @param resolveParent also start the packages it depends on first
     */
    void startPackage(String packageName, boolean resolveParent) throws PackageLifeCycleException;

    /**
     * @param resolveChild also stop the packages that depend on it first
     */
    void stopPackage(String packageName, boolean resolveChild) throws PackageLifeCycleException;

    /**
     * Stops the package if needed, then unloads it.
     *
     * @param resolveChild also unload the packages that depend on it first
     */
    void unloadPackage(String packageName, boolean resolveChild) throws PackageLifeCycleException;

    /**
     * Looks a package up by name; callers must handle an empty result.
     */
    Optional<MartiniPackage> getPackage(String packageName);

    /**
     * Writes the errors and warnings recorded during the package's life-cycle events as text.
     */
    void writePackageExceptions(String packageName, OutputStream outputStream, PackageExceptionsWriteMode writeMode)
            throws IOException;

    /**
     * Stops and unloads every package, children before parents; the manager takes no more work.
     */
    void destroy();
}
