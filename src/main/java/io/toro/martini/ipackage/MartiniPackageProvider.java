/*
 * Read-only lookup of held packages, by name or by predicate. getLoadedPackage adds a state check
 * and throws instead of returning empty.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Read access to the packages the runtime currently holds (loaded or being loaded/unloaded).
 */
public interface MartiniPackageProvider {

    /**
     * @return the package, if the runtime holds it, whatever its state
     */
    Optional<MartiniPackage> getPackage(String packageName);

    /**
     * @return the package, which is in a loaded state
     * @throws PackageIllegalStateException when the package is not held or not loaded
     */
    MartiniPackage getLoadedPackage(String packageName) throws PackageIllegalStateException;

    /**
     * Returns the held packages the filter accepts; callers wanting all of them pass p -> true.
     */
    Collection<MartiniPackage> getPackages(Predicate<MartiniPackage> filter);
}
