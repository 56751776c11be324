/*
 * Chooses a whole file system for each package name and forwards every resolvePath overload to it
 * unchanged. Each package can therefore have its own routing of folders to factories. The name map
 * is copied at construction and has no method to change it afterwards.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Picks the file system by package name: a name with a file system of its own (such as "core")
 * goes to it, every other name to the default file system.
 */
public class DelegatingPackageNameFileSystem implements PackageFileSystem {

    private final Map<String, PackageFileSystem> delegates;
    private final PackageFileSystem defaultFileSystem;

    public DelegatingPackageNameFileSystem(Map<String, PackageFileSystem> delegates, PackageFileSystem defaultFileSystem) {
        this.delegates = new HashMap<>(Objects.requireNonNull(delegates, "delegates is null"));
        this.defaultFileSystem = Objects.requireNonNull(defaultFileSystem, "defaultFileSystem is null");
    }

    private PackageFileSystem delegate(String packageName) {
        // Exact match on the name; any name without an entry, such as "p", resolves through
        // defaultFileSystem.
        return delegates.getOrDefault(packageName, defaultFileSystem);
    }

    @Override
    public PackagePath resolvePath(String packageName) {
        return delegate(packageName).resolvePath(packageName);
    }

    @Override
    public PackagePath resolvePath(String packageName, String relativePath) {
        return delegate(packageName).resolvePath(packageName, relativePath);
    }

    @Override
    public PackagePath resolvePath(String packageName, Path relativePath) {
        return delegate(packageName).resolvePath(packageName, relativePath);
    }
}
