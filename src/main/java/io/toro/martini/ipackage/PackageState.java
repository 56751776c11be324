/*
 * Enumerates the package life-cycle states and offers two static checks that group them.
 */
package io.toro.martini.ipackage;

/**
 * Life-cycle states of a package. A package is UNLOADED, LOADED (its initializer components ran)
 * or STARTED (its starter components ran too); the -ING states are held while the manager moves
 * it from one to the next.
 */
public enum PackageState {
    UNLOADED,
    LOADING,
    LOADED,
    STARTING,
    STARTED,
    STOPPING,
    UNLOADING;

    /**
     * @return true when the package's initializer components have run and are not being undone:
     * LOADED, STARTING, STARTED or STOPPING
     */
    public static boolean isLoaded(PackageState state) {
        return state == LOADED || state == STARTING || state == STARTED || state == STOPPING;
    }

    /**
     * Narrower than isLoaded: STARTING and STOPPING count as loaded but not as started.
     */
    public static boolean isStarted(PackageState state) {
        return state == STARTED;
    }
}
