package io.toro.martini.ipackage;

import io.toro.martini.io.CompressionConfig;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Moves packages in and out of the package home as zip archives.
 */
public interface MartiniPackageImportExportService {

    /**
     * Writes a zip holding one folder per named package.
     */
    void exportPackage(OutputStream outputStream, CompressionConfig config, String packageName,
                       String... additionalPackages) throws IOException;

    /**
     * Installs every package folder (a folder holding a descriptor) found in the zip.
     *
     * @param replaceExisting replace installed packages of the same names (they are unloaded
     *                        first); otherwise such a package fails the import
     * @return the installed packages
     * @throws PackageLifeCycleException when a package to replace cannot be unloaded
     */
    Collection<PackageInfo> importPackage(InputStream inputStream, boolean replaceExisting)
            throws IOException, PackageLifeCycleException;
}
