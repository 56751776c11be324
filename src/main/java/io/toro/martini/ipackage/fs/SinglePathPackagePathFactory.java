/*
 * Maps every file request to one fixed root, ignoring the package name and mount point, so all
 * packages served by one instance share the same folder. The event publisher and attribute
 * provider are set through chainable methods that hand on to the base class.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Paths below one fixed root, whatever the package: the root is the folder of a single package, or
 * of the folder this factory is mounted at (see {@link DelegatingPackageFileSystem}).
 */
public class SinglePathPackagePathFactory extends AbstractPackagePathFactory {

    private final Path root;

    public SinglePathPackagePathFactory(Path root) {
        this.root = Objects.requireNonNull(root, "root is null");
    }

    public SinglePathPackagePathFactory eventPublisher(PackageFileSystemPublisher eventPublisher) {
        setEventPublisherInternal(eventPublisher);
        return this;
    }

    public SinglePathPackagePathFactory attributeProvider(AttributeProvider attributeProvider) {
        setAttributeProviderInternal(attributeProvider);
        return this;
    }

    @Override
    Path target(String packageName, String mountPoint, String subPath) {
        // Only subPath decides the result, so two packages asking for the same sub path get the
        // same target.
        return PathUtils.resolve(root, subPath);
    }
}
