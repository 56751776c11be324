/*
 * Wraps another container and records the package path it came from. Name, type, services and
 * lookups all pass straight to the wrapped container, so the default compareTo sorts the wrapper
 * exactly where the wrapped container would sort. Only getPackagePath and toString add anything;
 * toString puts the path in parentheses after the wrapped container's text.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.fs.PackagePath;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * A container together with the package file it comes from.
 */
public final class PackagePathServiceContainer implements ServiceContainer {
    private final ServiceContainer delegate;
    private final PackagePath packagePath;

    PackagePathServiceContainer(ServiceContainer delegate, PackagePath packagePath) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.packagePath = Objects.requireNonNull(packagePath, "packagePath is null");
    }

    /**
     * @return the source file of this container
     */
    public PackagePath getPackagePath() {
        return packagePath;
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public String type() {
        return delegate.type();
    }

    @Override
    public Collection<Service> services() {
        return delegate.services();
    }

    @Override
    public Optional<Service> load(String name) {
        return delegate.load(name);
    }

    @Override
    public String toString() {
        return delegate + " (" + packagePath + ")";
    }
}
