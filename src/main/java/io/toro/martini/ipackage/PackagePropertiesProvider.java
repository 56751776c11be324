package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.properties.ToroProperties;

import java.util.List;

/**
 * Builds the properties of a package.
 */
public interface PackagePropertiesProvider {

    /**
     * @param dependencies the stored packages the package depends on
     */
    ToroProperties get(PackageFileSystem fileSystem, PackageConfig config, List<PackageInfo> dependencies);
}
