/*
 * Wraps a caller-supplied map and uses it directly as storage: saves and removes change that map,
 * and its thread behaviour is whatever the map provides. Look-ups turn absence into an empty
 * Optional. Only getLoadedPackage enforces a state and throws when the package is missing or not
 * loaded.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.exception.PackageIllegalStateException;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Keeps the packages in the given map, keyed by package name.
 */
final class SimpleMapMartiniPackageRepository implements MartiniPackageRepository {

    /**
     * The same four states that PackageState.isLoaded accepts. They are used only to fill in the
     * exception's expected states.
     */
    private static final Set<PackageState> LOADED_STATES = EnumSet.of(PackageState.LOADED, PackageState.STARTING,
            PackageState.STARTED, PackageState.STOPPING);

    private final Map<String, MartiniPackage> packages;

    SimpleMapMartiniPackageRepository(Map<String, MartiniPackage> packages) {
        this.packages = Objects.requireNonNull(packages, "packages is null");
    }

    @Override
    public Optional<MartiniPackage> getPackage(String packageName) {
        // A null name gives an empty Optional without touching the map.
        return packageName == null ? Optional.empty() : Optional.ofNullable(packages.get(packageName));
    }

    @Override
    public MartiniPackage getLoadedPackage(String packageName) {
        MartiniPackage martiniPackage = getPackage(packageName).orElse(null);
        // A missing package is reported as UNLOADED. For example, an unknown name "x" throws with
        // current state UNLOADED and the four loaded states as expected.
        PackageState state = martiniPackage == null ? PackageState.UNLOADED : martiniPackage.getState();
        if (!PackageState.isLoaded(state)) {
            throw new PackageIllegalStateException(packageName, state, LOADED_STATES);
        }
        return martiniPackage;
    }

    @Override
    public Collection<MartiniPackage> getPackages(Predicate<MartiniPackage> filter) {
        // Returns a new list, so later changes to the map do not show in the result.
        return packages.values().stream().filter(filter).collect(Collectors.toList());
    }

    @Override
    public void save(MartiniPackage martiniPackage) {
        // A package with the same name replaces the earlier entry.
        packages.put(martiniPackage.getName(), martiniPackage);
    }

    @Override
    public Optional<MartiniPackage> remove(String packageName) {
        return Optional.ofNullable(packages.remove(packageName));
    }
}
