/*
 * Puts the packages the runtime holds on top of a stored config repository. Reads prefer the
 * config a held package carries, while saves and deletes go straight to the stored repository. A
 * saved change therefore shows up here only once the package is no longer held, or is held again
 * with the new config.
 */
package io.toro.martini.ipackage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Configs as the running packages have them: a package held by the runtime answers with the
 * config it was loaded with, any other package with its stored config. Writes go to the stored
 * configs.
 */
final class LivePackageConfigRepository implements PackageConfigRepository {

    private final MartiniPackageProvider packageProvider;
    private final PackageConfigRepository repository;

    LivePackageConfigRepository(MartiniPackageProvider packageProvider, PackageConfigRepository repository) {
        this.packageProvider = Objects.requireNonNull(packageProvider, "packageProvider is null");
        this.repository = Objects.requireNonNull(repository, "repository is null");
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        // getPackage returns held packages whatever their state, so a package that is loading or
        // unloading also answers with its live config.
        Optional<PackageConfig> live = packageProvider.getPackage(name).map(p -> p.getInfo().getConfig());
        return live.isPresent() ? live : repository.findByName(name);
    }

    @Override
    public Collection<PackageConfig> findAll() {
        Map<String, PackageConfig> configs = new LinkedHashMap<>();
        for (PackageConfig config : repository.findAll()) {
            configs.put(config.getName(), config);
        }
        for (MartiniPackage martiniPackage : packageProvider.getPackages(p -> true)) {
            // Live configs overwrite stored ones of the same name, and the LinkedHashMap keeps the
            // first put's position. For example, stored [a, b] with held [b, c] gives a (stored),
            // b (live), c (live).
            configs.put(martiniPackage.getName(), martiniPackage.getInfo().getConfig());
        }
        return configs.values();
    }

    @Override
    public PackageConfig save(PackageConfig packageConfig) {
        return repository.save(packageConfig);
    }

    @Override
    public boolean deleteByName(String name) {
        return repository.deleteByName(name);
    }

    @Override
    public Set<String> packageNames() {
        Set<String> names = new LinkedHashSet<>(repository.packageNames());
        // Gives the union of stored and held names, stored names first.
        packageProvider.getPackages(p -> true).forEach(p -> names.add(p.getName()));
        return names;
    }
}
