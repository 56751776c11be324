package io.toro.martini.ipackage.fs;

/**
 * Creates the {@link PackagePath}s of one folder of a package (or of the whole package).
 */
public interface PackagePathFactory {

    /**
     * @param fileSystem the file system that the created path resolves further paths with
     * @param packageName the package
     * @param mountPoint the folder inside the package this factory serves ("" for the package
     *                   folder, "code" for the code folder)
     * @param subPath    the normalized, '/'-separated path below the mount point ("" for the mount
     *                   point itself)
     */
    PackagePath create(PackageFileSystem fileSystem, String packageName, String mountPoint, String subPath);
}
