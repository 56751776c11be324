/*
 * Storage of package configs keyed by name, which decorators such as
 * PackageConfigEventPublishingRepository wrap.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stores package configs (descriptors) by package name.
 */
public interface PackageConfigRepository {

    Optional<PackageConfig> findByName(String name);

    Collection<PackageConfig> findAll();

    PackageConfig save(PackageConfig packageConfig);

    boolean deleteByName(String name);

    /**
     * The default loads every config just to collect the names; configs sharing a name give one
     * entry.
     */
    default Set<String> packageNames() {
        return findAll().stream().map(PackageConfig::getName).collect(Collectors.toSet());
    }
}
