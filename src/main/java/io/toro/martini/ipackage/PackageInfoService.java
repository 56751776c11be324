/*
 * Entry point to the stored packages: callers get PackageInfo values, which join a stored config
 * to its folders and properties, and use create, save and delete to change the store.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Finds, creates, saves and deletes packages as stored in the package home, each with its
 * config, folders and properties.
 */
public interface PackageInfoService {

    /**
     * Says whether a package of that name is stored; findByName also gives its PackageInfo.
     */
    boolean exist(String packageName);

    Optional<PackageInfo> findByName(String packageName);

    /**
     * Deletes the package's folder and descriptor.
     */
    boolean delete(String packageName);

    /**
     * Creates a package with default config for the descriptor.
     */
    PackageInfo create(PackageDescriptor descriptor);

    /**
     * Creates the package's folders and stores its config.
     *
     * @throws IllegalStateException when a package of that name exists
     */
    PackageInfo create(PackageConfig packageConfig);

    /**
     * Stores the config of an existing package.
     */
    PackageInfo save(PackageConfig packageConfig);

    Set<String> packageNames();

    Collection<PackageInfo> findAll();
}
