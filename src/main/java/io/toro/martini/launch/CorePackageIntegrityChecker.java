/*
 * Validates the core package's configuration by its name and its dependency list, failing with an
 * exception that names the offending value.
 */
package io.toro.martini.launch;

import io.toro.martini.ipackage.PackageConfig;

/**
 * Checks that the core package can be started first, on its own: it is named "core" and depends on no other
 * package.
 */
final class CorePackageIntegrityChecker {

    /**
     * @throws IllegalStateException when the core package's configuration does not allow that
     */
    void check(PackageConfig coreConfig) {
        // The comparison is exact and case-sensitive; a null name also fails and is reported as
        // 'null'.
        if (!"core".equals(coreConfig.getName())) {
            throw new IllegalStateException("Core package is named '" + coreConfig.getName() + "'");
        }
        if (!coreConfig.getPackageDependencies().isEmpty()) {
            throw new IllegalStateException("Core package must not depend on other packages, but depends on "
                    + coreConfig.getPackageDependencies());
        }
    }
}
