/*
 * Routes package-relative paths to path factories by their first folder name. resolvePath
 * normalizes the path and splits off the first name. It hands the rest to the matching factory,
 * with that name as the mount point. A path with no matching factory goes whole to the default
 * factory, with an empty mount point. Factories can be added at any time.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a path by its first folder: a folder with a factory of its own (such as "code") goes to
 * that factory, every other path to the default factory.
 */
public class DelegatingPackageFileSystem implements PackageFileSystem {

    private final Map<String, PackagePathFactory> factories;
    private final PackagePathFactory defaultFactory;

    public DelegatingPackageFileSystem(PackagePathFactory defaultFactory) {
        this(Collections.emptyMap(), defaultFactory);
    }

    public DelegatingPackageFileSystem(Map<String, PackagePathFactory> factories, PackagePathFactory defaultFactory) {
        // Copied into a concurrent map, so addPathFactory may run alongside resolution and later
        // changes to the caller's map have no effect.
        this.factories = new ConcurrentHashMap<>(Objects.requireNonNull(factories, "factories is null"));
        this.defaultFactory = Objects.requireNonNull(defaultFactory, "defaultFactory is null");
    }

    /**
     * Serves the paths in the given first-level folder with the given factory.
     */
    public void addPathFactory(String folder, PackagePathFactory factory) {
        factories.put(PathUtils.normalize(folder), Objects.requireNonNull(factory, "factory is null"));
    }

    @Override
    public PackagePath resolvePath(String packageName) {
        return resolvePath(packageName, "");
    }

    @Override
    public PackagePath resolvePath(String packageName, String relativePath) {
        String normalized = PathUtils.normalize(relativePath);
        int index = normalized.indexOf('/');
        String folder = index < 0 ? normalized : normalized.substring(0, index);
        // An empty path (the package folder) always goes to the default factory, even when a
        // factory is registered under an empty name.
        PackagePathFactory factory = folder.isEmpty() ? null : factories.get(folder);

        if (factory == null) {
            return defaultFactory.create(this, packageName, "", normalized);
        }
        // Example: "code/a/B.txt" gives folder "code" and subPath "a/B.txt"; plain "code" gives
        // subPath "".
        String subPath = index < 0 ? "" : normalized.substring(index + 1);
        return factory.create(this, packageName, folder, subPath);
    }

    @Override
    public PackagePath resolvePath(String packageName, Path relativePath) {
        return resolvePath(packageName, PathUtils.toRelativeString(relativePath));
    }
}
