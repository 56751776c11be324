/*
 * Wraps another config repository and copies its collection results into unmodifiable snapshots.
 * Single-item look-ups, saves and deletes pass straight through.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Hands out fixed copies of the delegate's collections, which may be live views (of a cache, for
 * example), so callers iterate over a stable snapshot.
 */
final class SnapshottingPackageConfigRepository implements PackageConfigRepository {

    private final PackageConfigRepository delegate;

    SnapshottingPackageConfigRepository(PackageConfigRepository delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        return delegate.findByName(name);
    }

    @Override
    public Collection<PackageConfig> findAll() {
        // Copied first and then wrapped, so callers can neither change the result nor see later
        // changes from the delegate.
        return Collections.unmodifiableList(new ArrayList<>(delegate.findAll()));
    }

    @Override
    public PackageConfig save(PackageConfig packageConfig) {
        return delegate.save(packageConfig);
    }

    @Override
    public boolean deleteByName(String name) {
        return delegate.deleteByName(name);
    }

    @Override
    public Set<String> packageNames() {
        // LinkedHashSet keeps the delegate's iteration order in the copy.
        return Collections.unmodifiableSet(new LinkedHashSet<>(delegate.packageNames()));
    }
}
