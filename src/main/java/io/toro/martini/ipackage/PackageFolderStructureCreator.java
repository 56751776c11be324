package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePath;

/**
 * Creates the folders a new package gets.
 */
@FunctionalInterface
public interface PackageFolderStructureCreator {

    /**
     * @param packageFolder the package's folder
     */
    void create(PackagePath packageFolder);
}
