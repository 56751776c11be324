/*
 * Picks a folder-structure creator for each package. The constructor copies the name-to-creator
 * map and keeps a required default creator. create looks up the folder's package name and falls
 * back to the default creator when no entry matches.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Creates a package's folders with the creator registered under the package's name, or with the
 * default creator.
 */
final class DelegatingMartiniPackageFolderCreator implements PackageFolderStructureCreator {

    private final Map<String, PackageFolderStructureCreator> creators;
    private final PackageFolderStructureCreator defaultCreator;

    DelegatingMartiniPackageFolderCreator(Map<String, PackageFolderStructureCreator> creators,
                                          PackageFolderStructureCreator defaultCreator) {
        // The map is copied, so later changes to the caller's map do not change which creator a
        // package gets.
        this.creators = new HashMap<>(Objects.requireNonNull(creators, "creators is null"));
        this.defaultCreator = Objects.requireNonNull(defaultCreator, "defaultCreator is null");
    }

    @Override
    public void create(PackagePath packageFolder) {
        // getOrDefault falls back only when the name is absent from the map. For example, a
        // package whose name has no entry is built by defaultCreator.
        creators.getOrDefault(packageFolder.getPackageName(), defaultCreator).create(packageFolder);
    }
}
