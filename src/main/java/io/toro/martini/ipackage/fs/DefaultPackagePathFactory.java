/*
 * Creates plain package paths. The target is packageHome/packageName followed by the joined mount
 * point and sub-path. The chained setters configure the base class's publisher and attribute
 * provider.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Paths of packages that each have a folder, named after the package, under a common package home.
 */
public class DefaultPackagePathFactory extends AbstractPackagePathFactory {

    private final Path packageHome;

    public DefaultPackagePathFactory(Path packageHome) {
        this.packageHome = Objects.requireNonNull(packageHome, "packageHome is null");
    }

    public DefaultPackagePathFactory eventPublisher(PackageFileSystemPublisher eventPublisher) {
        setEventPublisherInternal(eventPublisher);
        return this;
    }

    public DefaultPackagePathFactory attributeProvider(AttributeProvider attributeProvider) {
        setAttributeProviderInternal(attributeProvider);
        return this;
    }

    @Override
    Path target(String packageName, String mountPoint, String subPath) {
        // Example: home /pkgs, package "p", mount "" and sub "conf/a.txt" give /pkgs/p/conf/a.txt.
        return PathUtils.resolve(packageHome.resolve(packageName), PathUtils.join(mountPoint, subPath));
    }
}
