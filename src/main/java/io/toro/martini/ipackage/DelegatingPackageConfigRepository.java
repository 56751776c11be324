/*
 * Combines two config repositories, with the system repository taking precedence. A name the
 * system repository lists is read, saved and deleted there, and every other name goes to the
 * package repository. Listing merges both repositories, system first, and drops package-repository
 * entries whose names the system repository owns. Membership is rechecked on every call through
 * systemRepository.packageNames(), so no routing state is kept here.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Serves the system (core) package from the system repository and every other package from the
 * package repository.
 */
final class DelegatingPackageConfigRepository implements PackageConfigRepository {

    private final PackageConfigRepository packageRepository;
    private final PackageConfigRepository systemRepository;

    DelegatingPackageConfigRepository(PackageConfigRepository packageRepository, PackageConfigRepository systemRepository) {
        this.packageRepository = Objects.requireNonNull(packageRepository, "packageRepository is null");
        this.systemRepository = Objects.requireNonNull(systemRepository, "systemRepository is null");
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        // The system repository is asked first, so a system config hides a package config of the
        // same name.
        Optional<PackageConfig> config = systemRepository.findByName(name);
        return config.isPresent() ? config : packageRepository.findByName(name);
    }

    @Override
    public Collection<PackageConfig> findAll() {
        List<PackageConfig> configs = new ArrayList<>(systemRepository.findAll());
        // The system names are read once, before the loop. A package config named like a system
        // package is skipped, so each name appears at most once. For example, system [a] plus
        // package [a, b] gives system a, then package b.
        Set<String> systemNames = systemRepository.packageNames();
        for (PackageConfig config : packageRepository.findAll()) {
            if (!systemNames.contains(config.getName())) {
                configs.add(config);
            }
        }
        return configs;
    }

    @Override
    public PackageConfig save(PackageConfig packageConfig) {
        // Routing depends on membership in the system repository's current names, so saving a name
        // it does not list always goes to the package repository.
        return isSystem(packageConfig.getName())
                ? systemRepository.save(packageConfig)
                : packageRepository.save(packageConfig);
    }

    @Override
    public boolean deleteByName(String name) {
        return isSystem(name) ? systemRepository.deleteByName(name) : packageRepository.deleteByName(name);
    }

    @Override
    public Set<String> packageNames() {
        // The LinkedHashSet keeps system names first and drops names the package repository also
        // lists.
        Set<String> names = new LinkedHashSet<>(systemRepository.packageNames());
        names.addAll(packageRepository.packageNames());
        return names;
    }

    private boolean isSystem(String name) {
        return systemRepository.packageNames().contains(name);
    }
}
