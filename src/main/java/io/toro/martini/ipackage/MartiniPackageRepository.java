/*
 * Adds the write side to MartiniPackageProvider: saving a package under its name and removing one
 * by name.
 */
package io.toro.martini.ipackage;

import java.util.Optional;

/**
 * The packages the runtime holds, keyed by package name; written by the package manager.
 */
public interface MartiniPackageRepository extends MartiniPackageProvider {

    /**
     * Stores the package under its name, replacing any package held under that name.
     */
    void save(MartiniPackage martiniPackage);

    /**
     * Empty when nothing was held under that name.
     */
    Optional<MartiniPackage> remove(String packageName);
}
