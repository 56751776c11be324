/*
 * Makes one PackageLifeCycle per package; the manager keeps it by package name and runs load,
 * start, stop and unload on it.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageLifeCycleException;

/**
 * Makes the life cycle of a package: the components run when the package is loaded and started.
 */
public interface PackageLifeCycleFactory {

    PackageLifeCycle create(MartiniPackage martiniPackage);

    /**
     * The life cycle of one package. Each method moves the package from one resting state to the
     * next (UNLOADED - LOADED - STARTED) and leaves it in its former state when it fails.
     */
    interface PackageLifeCycle extends PackageStateView {

        void load() throws PackageLifeCycleException;

        /**
         * Expects a loaded package; a failure leaves it loaded, not half-started.
         */
        void start() throws PackageLifeCycleException;

        void stop() throws PackageLifeCycleException;

        void unload() throws PackageLifeCycleException;
    }
}
