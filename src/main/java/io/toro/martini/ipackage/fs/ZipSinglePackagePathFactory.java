/*
 * Resolves paths exactly as its parent does and changes only the attributes, adding the read-only
 * one to every path.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Set;

/**
 * A {@link SinglePathPackagePathFactory} whose root lies inside an archive (a zip file system).
 * The archive is part of the installation, so its paths are always read-only.
 */
public class ZipSinglePackagePathFactory extends SinglePathPackagePathFactory {

    public ZipSinglePackagePathFactory(Path root) {
        super(root);
    }

    @Override
    Set<PackagePathAttribute> attributes(String packageName, Path target, String relativePath) {
        // The set handed back by the parent must be mutable, since the read-only flag is added to
        // it in place.
        Set<PackagePathAttribute> attributes = super.attributes(packageName, target, relativePath);
        attributes.add(BasicPackagePathAttributes.READ_ONLY);
        return attributes;
    }
}
