/*
 * Makes a package's folder, then each configured sub-folder inside it, and turns any I/O failure
 * into an unchecked exception that names the package.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackagePath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Set;

/**
 * Creates the package folder and the given sub-folders in it.
 */
final class DefaultMartiniPackageFolderCreator implements PackageFolderStructureCreator {

    private final Set<String> folders;

    DefaultMartiniPackageFolderCreator(Set<String> folders) {
        this.folders = Objects.requireNonNull(folders, "folders is null");
    }

    @Override
    public void create(PackagePath packageFolder) {
        try {
            Files.createDirectories(packageFolder.toPath());
            for (String folder : folders) {
                // createDirectories succeeds on folders that already exist, so running create
                // again on an existing package only adds the folders that are missing.
                Files.createDirectories(packageFolder.resolve(folder).toPath());
            }
        } catch (IOException e) {
            // A failure on any folder ends the loop, so folders later in the set are not made.
            throw new UncheckedIOException("Unable to create the folders of Martini Package '"
                    + packageFolder.getPackageName() + "'", e);
        }
    }
}
