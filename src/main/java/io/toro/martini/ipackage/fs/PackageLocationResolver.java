/*
 * Discovers packages by listing the package home and resolving each folder name through the
 * package file system. Every package path therefore carries the attributes and publisher that its
 * factory assigns. Descriptor paths are resolved the same way, from the package name plus the
 * configured descriptor file name.
 */
package io.toro.martini.ipackage.fs;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * Finds the package folders under the package home and the package descriptors in them.
 */
public class PackageLocationResolver {

    private final PackageFileSystem fileSystem;
    private final Path packageRepositoryDirectory;
    private final String packageDescriptorFile;

    public PackageLocationResolver(PackageFileSystem fileSystem, Path packageRepositoryDirectory, String packageDescriptorFile) {
        this.fileSystem = Objects.requireNonNull(fileSystem, "fileSystem is null");
        this.packageRepositoryDirectory = Objects.requireNonNull(packageRepositoryDirectory, "packageRepositoryDirectory is null");
        this.packageDescriptorFile = Objects.requireNonNull(packageDescriptorFile, "packageDescriptorFile is null");
    }

    public Path getPackageRepositoryDirectory() {
        return packageRepositoryDirectory;
    }

    public String getPackageDescriptorFile() {
        return packageDescriptorFile;
    }

    /**
     * @return the folder of every package directly under the package home, whether or not it
     * holds a descriptor, in a collection the caller may change
     * @throws java.nio.file.NoSuchFileException when the package home does not exist
     */
    public Collection<PackagePath> findAllPackage() throws IOException {
        Collection<PackagePath> packages = new ArrayList<>();
        // The filter keeps only directories, so loose files in the package home are skipped.
        // try-with-resources closes the directory handle even when resolving throws.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(packageRepositoryDirectory, Files::isDirectory)) {
            for (Path folder : stream) {
                // The folder name is taken as the package name. Results follow the directory
                // stream's order and are not sorted.
                packages.add(fileSystem.resolvePath(folder.getFileName().toString()));
            }
        }
        return packages;
    }

    public PackagePath resolvePackageDescriptorPath(String packageName) {
        // Example: with descriptor "package.xml", package "p" resolves to p/package.xml inside the
        // package.
        return fileSystem.resolvePath(packageName, packageDescriptorFile);
    }
}
