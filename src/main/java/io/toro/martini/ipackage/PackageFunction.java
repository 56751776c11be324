/*
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
package io.toro.martini.ipackage;

import java.util.function.Predicate;

/**
 * Functions over packages.
 */
public final class PackageFunction {

    private PackageFunction() {
    }

    /**
     * @return a predicate accepting the packages whose state is a loaded state
     */
    public static Predicate<MartiniPackage> loadedStatePredicate() {
        // The state is read each time the predicate is tested, so it reflects the package's state
        // at that moment.
        return p -> PackageState.isLoaded(p.getState());
    }
}
