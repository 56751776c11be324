package io.toro.martini.ipackage.fs;

import java.nio.file.Path;
import java.util.Set;

/**
 * Gives the attributes of a path when a path factory creates it.
 */
@FunctionalInterface
public interface AttributeProvider {

    /**
     * @param packageName  the package the path belongs to
     * @param targetPath   the real file system path
     * @param relativePath the path inside the package, '/'-separated, empty for the package folder
     * @return the attributes of the path, never null
     */
    Set<PackagePathAttribute> getAttributes(String packageName, Path targetPath, String relativePath);
}
