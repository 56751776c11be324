/*
 * Holds the creation logic the path factories share. create normalizes the mount point and
 * sub-path and joins them into the package-relative path. It then asks the subclass for the real
 * target and attaches the attributes and a publisher. Subclasses supply only target and may
 * override publisher. The two package-private setters fill the fields that attributes and
 * publisher read.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the path factories: builds the {@link PackagePath} for a target that the subclass
 * computes, with the attributes of the {@link AttributeProvider} and the event publisher.
 */
abstract class AbstractPackagePathFactory implements PackagePathFactory {

    private PackageFileSystemPublisher eventPublisher;
    private AttributeProvider attributeProvider;

    /**
     * @return the real file system path of the given path inside the package
     */
    abstract Path target(String packageName, String mountPoint, String subPath);

    /**
     * Example: mount "code/" and sub "./a/../b" normalize to "code" and "b", so the relative path
     * is "code/b". The subclass receives the same normalized parts to build the target.
     */
    @Override
    public PackagePath create(PackageFileSystem fileSystem, String packageName, String mountPoint, String subPath) {
        String normalizedMount = PathUtils.normalize(mountPoint);
        String normalizedSubPath = PathUtils.normalize(subPath);
        String relativePath = PathUtils.join(normalizedMount, normalizedSubPath);
        Path target = target(packageName, normalizedMount, normalizedSubPath);
        return new PackagePath(fileSystem, packageName, relativePath, target,
                attributes(packageName, target, relativePath), publisher(packageName));
    }

    /**
     * @return the attributes of the path, in a set the caller may change
     */
    Set<PackagePathAttribute> attributes(String packageName, Path target, String relativePath) {
        // A fresh set is built on each call, so the provider's own set is never handed to the
        // path. A null provider or a null result leaves the set empty.
        Set<PackagePathAttribute> attributes = new HashSet<>();
        if (attributeProvider != null) {
            Set<PackagePathAttribute> provided = attributeProvider.getAttributes(packageName, target, relativePath);
            if (provided != null) {
                attributes.addAll(provided);
            }
        }
        return attributes;
    }

    /**
     * @return the publisher for the changes made through paths of the package; may be null
     */
    PackageFileSystemPublisher publisher(String packageName) {
        // The package name is ignored here; CodePathFactory overrides this method to filter events
        // by package state.
        return eventPublisher;
    }

    void setEventPublisherInternal(PackageFileSystemPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    void setAttributeProviderInternal(AttributeProvider attributeProvider) {
        this.attributeProvider = attributeProvider;
    }
}
