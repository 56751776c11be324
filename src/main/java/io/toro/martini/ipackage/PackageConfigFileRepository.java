/*
 * Stores package configs as descriptor files, located by PackageLocationResolver and converted to
 * and from XML by MartiniPackageSerializer. Reads go through parseFileAsPackageConfig, which
 * returns empty instead of throwing for missing, unreadable or misnamed descriptors. It also
 * rewrites old-format descriptors into the new format as they are read. scanFolders lists package
 * folders and drops those lacking a descriptor, and findAll and packageNames build on it. save and
 * deleteByName write or remove a single descriptor.
 */
package io.toro.martini.ipackage;

import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.ipackage.fs.PackageLocationResolver;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.WriteOption;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PackageConfigFileRepository implements PackageConfigRepository {

    private static final Logger logger = LoggerFactory.getLogger(PackageConfigFileRepository.class);

    private final PackageLocationResolver packageLocationResolver;
    private final MartiniPackageSerializer serializer;

    public PackageConfigFileRepository(PackageLocationResolver packageLocationResolver,
                                       MartiniPackageSerializer serializer) {
        this.packageLocationResolver = Objects.requireNonNull(packageLocationResolver, "packageLocationResolver is null");
        this.serializer = Objects.requireNonNull(serializer, "serializer is null");
    }

    @Override
    public Optional<PackageConfig> findByName(String name) {
        PackagePath file = packageLocationResolver.resolvePackageDescriptorPath(name);
        return parseFileAsPackageConfig(name, file);
    }

    @Override
    public Collection<PackageConfig> findAll() {
        // Folders without a descriptor are already removed, so this size is only an upper bound:
        // descriptors that fail to parse or have a mismatched name are skipped below.
        Collection<PackagePath> folders = scanFolders();
        int totalPackages = folders.size();

        if (totalPackages == 0) {
            return Collections.emptyList();
        }

        Collection<PackageConfig> martiniPackages = new ArrayList<>(totalPackages);

        for (PackagePath packageFolder : folders) {
            // Each folder goes through findByName, which resolves and checks the descriptor again,
            // so a file deleted since the scan is simply skipped.
            findByName(packageFolder.getPackageName())
                    .ifPresent(packageConfig -> martiniPackages.add(packageConfig));
        }
        return martiniPackages;
    }

    @Override
    public PackageConfig save(PackageConfig martiniPackage) {

        //First, we need to serialise the package into an XML
        String xml = serializer.to(martiniPackage);
        // The path comes from the config's own name, so saving under a new name writes a new
        // descriptor and this method does not touch the old one.
        PackagePath packageDescriptorPath = packageLocationResolver.resolvePackageDescriptorPath(martiniPackage.getName());

        //Get the file and persist
        try {
            packageDescriptorPath.write(xml.getBytes(StandardCharsets.UTF_8), WriteOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // IO failures are rethrown unchecked, with the package name and target path in the
            // message.
            throw new RuntimeException("There was a problem in trying to save Martini Package [" + martiniPackage.getName() + "] ." +
                    " Unable to persist Martini Package Descriptor to path [" + packageDescriptorPath.toString() + "]", e);
        }
        return martiniPackage;
    }


    @Override
    public boolean deleteByName(String name) {
        PackagePath descriptorFile = packageLocationResolver.resolvePackageDescriptorPath(name);
        try {
            // Reports success when the descriptor no longer exists after the delete call returns.
            return !descriptorFile.delete().exist();
        } catch (IOException e) {
            logger.error("There was a problem in deleting Martini Package '{}' Descriptor File  in the path '{}'", name, descriptorFile.toString());
            return false;
        }
    }

    @Override
    public Set<String> packageNames() {
        // Collecting into a set folds any duplicate package names into one entry.
        return scanFolders()
                .stream()
                .map(p -> p.getPackageName())
                .collect(Collectors.toSet());
    }

    private Collection<PackagePath> scanFolders() {
        // This empty default stands when the repository directory doesn't exist, giving no
        // packages instead of an error.
        Collection<PackagePath> folders = Collections.emptyList();

        try {
            folders = packageLocationResolver.findAllPackage();
        } catch (NoSuchFileException e) {
            logger.debug("Martini Package Directory '{}' does not exist. No Package detected",
                    packageLocationResolver.getPackageRepositoryDirectory());
        } catch (IOException e) {
            // Any other IO failure while walking the directory is passed to the caller, unlike a
            // missing directory.
            throw new RuntimeException("Unable to walk through Package Directory [" + packageLocationResolver.getPackageRepositoryDirectory().toString() + "]", e);
        }

        //Validate the folders
        Iterator<PackagePath> foldersIterator = folders.iterator();

        while (foldersIterator.hasNext()) {

            String packageName = foldersIterator.next().getPackageName();
            // Removing through the iterator avoids a ConcurrentModificationException; on the empty
            // default the loop body never runs.
            if (packageLocationResolver.resolvePackageDescriptorPath(packageName).exist() == false) {
                foldersIterator.remove();
            }
        }

        return folders;
    }

    @VisibleForTesting
    Optional<PackageConfig> parseFileAsPackageConfig(String expectedPackageName, PackagePath packageDescriptor) {

        //Validate if the packageDescriptor exist
        if (!packageDescriptor.exist()) {
            return Optional.empty();
        }

        PackageConfig packageConfig;

        // Try-with-resources closes the stream even when conversion fails.
        try (InputStream src = packageDescriptor.getInputStream(StandardOpenOption.READ)) {
            packageConfig = serializer.from(expectedPackageName, src);
        } catch (MartiniPackageConversionException e) {
            logger.warn("There was problem when trying to read Martini package '{}'", expectedPackageName, e);
            return Optional.empty();
        } catch (NoSuchFileException e) {
            // The file can disappear between the exist check and opening it, which gives empty
            // without logging; this catch has to come before IOException because it is a subclass.
            return Optional.empty();
        } catch (IOException e) {
            logger.warn("There was a problem while trying to scan Martini Package Descriptor '{}'", packageDescriptor, e);
            return Optional.empty();
        }


        // An old-format result is rebuilt under the folder's name, keeping its marketplace id and
        // version and copying the rest of the config. It is then saved back so that later reads
        // see the new format.
        if (packageConfig instanceof MartiniPackageBackwardCompatibleConverter.OldMartiniPackage) {

            /**
             * Old Martini Package is detected. Backward convert to  Martini Package
             *
             * @see MartiniPackageBackwardCompatibleConverter
             */
            logger.info("Detected old Martini Package Xml. Migrating to new Martini package Xml");

            PackageDescriptor oldDescriptor = packageConfig.getPackageDescriptor();

            PackageDescriptor newDescriptor = new PackageDescriptor.Builder(
                    expectedPackageName,
                    oldDescriptor.getMarketPlaceId()
            ).version(oldDescriptor.getVersion()).build();

            packageConfig = new DefaultPackageConfig.Builder(newDescriptor)
                    .copyConfig(packageConfig)
                    .build();

            // save throws unchecked on IO failure, so a failed migration write escapes a method
            // that otherwise reports problems as empty.
            packageConfig = save(packageConfig);
        }

        String actualPackageName = packageConfig.getName();
        // A descriptor whose name differs from its folder is rejected; for example, folder a
        // holding name b yields empty.
        if (!actualPackageName.equals(expectedPackageName)) {
            logger.warn("Martini Package Folder '{}' did not matched with Martini Package packageConfig name '{}'. Returning null due to conflicting name", expectedPackageName, actualPackageName);
            return Optional.empty();
        }

        return Optional.of(packageConfig);
    }
}
