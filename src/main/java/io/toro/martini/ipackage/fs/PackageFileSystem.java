/*
 * The delegating file systems implement this and route by package name or by first folder.
 * PackagePath calls back into it to resolve related paths.
 */
package io.toro.martini.ipackage.fs;

import java.nio.file.Path;

/**
 * Resolves the files of packages by package name and path inside the package.
 */
public interface PackageFileSystem {

    /**
     * @return the package folder
     */
    PackagePath resolvePath(String packageName);

    /**
     * @param relativePath a path inside the package, '/'- or '\'-separated
     */
    PackagePath resolvePath(String packageName, String relativePath);

    PackagePath resolvePath(String packageName, Path relativePath);
}
