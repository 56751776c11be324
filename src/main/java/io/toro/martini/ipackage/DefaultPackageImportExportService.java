/*
 * Moves packages in and out as zip archives. Export looks up each named package's home folder and
 * hands the folders to FileCompressor. Import extracts the zip into a temporary folder and finds
 * the package folders by their descriptors. It reads each descriptor through the serializer to
 * learn the package name, and refuses the whole import if a package already exists while replacing
 * is off. Then, package by package, it unloads and deletes an existing one and copies the
 * extracted folder into the package file system.
 */
package io.toro.martini.ipackage;

import io.toro.martini.io.CompressionConfig;
import io.toro.martini.io.FileCompressor;
import io.toro.martini.ipackage.exception.PackageLifeCycleException;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackageFileSystemConstant;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.WriteOption;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports packages as a zip holding one folder per package, and imports such zips: every folder
 * of the zip that holds a descriptor is installed as the package its descriptor names (a zip may
 * also hold one package's files at its root).
 */
final class DefaultPackageImportExportService implements MartiniPackageImportExportService {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPackageImportExportService.class);

    private final PackageInfoService packageInfoService;
    private final PackageManager packageManager;
    private final MartiniPackageSerializer serializer;
    private final PackageFileSystem packageFileSystem;

    DefaultPackageImportExportService(PackageInfoService packageInfoService, PackageManager packageManager,
                                      MartiniPackageSerializer serializer, PackageFileSystem packageFileSystem) {
        this.packageInfoService = Objects.requireNonNull(packageInfoService, "packageInfoService is null");
        this.packageManager = Objects.requireNonNull(packageManager, "packageManager is null");
        this.serializer = Objects.requireNonNull(serializer, "serializer is null");
        this.packageFileSystem = Objects.requireNonNull(packageFileSystem, "packageFileSystem is null");
    }

    @Override
    public void exportPackage(OutputStream outputStream, CompressionConfig config, String packageName,
                              String... additionalPackages) throws IOException {
        // The first name comes before the additional ones. Every name is looked up before
        // FileCompressor is called, so an unknown package throws IllegalArgumentException before
        // anything is written to the stream.
        List<String> names = new ArrayList<>();
        names.add(packageName);
        if (additionalPackages != null) {
            names.addAll(Arrays.asList(additionalPackages));
        }
        List<Path> folders = new ArrayList<>();
        for (String name : names) {
            PackageInfo info = packageInfoService.findByName(name)
                    .orElseThrow(() -> new IllegalArgumentException("Martini Package '" + name + "' does not exist"));
            folders.add(info.getHome().toPath());
        }
        FileCompressor.compress(folders, outputStream, config);
    }

    @Override
    public Collection<PackageInfo> importPackage(InputStream inputStream, boolean replaceExisting)
            throws IOException, PackageLifeCycleException {
        // Extraction goes to a fresh temporary folder, which the finally block removes whether the
        // import succeeds or throws.
        Path extracted = Files.createTempDirectory("martini-package-import");
        try {
            unzip(inputStream, extracted);

            Map<String, Path> packages = new LinkedHashMap<>();
            for (Path descriptor : findDescriptors(extracted)) {
                Path folder = descriptor.getParent();
                // A descriptor at the zip's root means the whole zip is one package, and it gets
                // an empty folder name. A nested descriptor gets its folder's own name; for
                // example, a descriptor in folder crm gives crm.
                String folderName = folder.equals(extracted) ? "" : folder.getFileName().toString();
                PackageConfig config;
                try (InputStream in = Files.newInputStream(descriptor)) {
                    config = serializer.from(folderName, in);
                }
                // Every package must end up with a non-empty name, because the name becomes both
                // its key here and its target folder later.
                if (config.getName().isEmpty()) {
                    throw new MartiniPackageConversionException("The descriptor at the root of the zip names no package");
                }
                // If two folders name the same package, only the later folder is kept, at the
                // position of the first.
                packages.put(config.getName(), folder);
            }
            if (packages.isEmpty()) {
                throw new MartiniPackageConversionException("The zip holds no Martini Package (no "
                        + PackageFileSystemConstant.PACKAGE_DESCRIPTOR_FILE + " found)");
            }

            // All names are checked before anything changes, so a clash with replaceExisting false
            // throws before any existing package is unloaded or deleted.
            for (String name : packages.keySet()) {
                if (packageInfoService.exist(name) && !replaceExisting) {
                    throw new IllegalStateException("Martini Package '" + name + "' already exists");
                }
            }

            List<PackageInfo> infos = new ArrayList<>();
            for (Map.Entry<String, Path> entry : packages.entrySet()) {
                String name = entry.getKey();
                // Replacing unloads the running package first, then removes its config and folder,
                // so the copy lands in an empty home.
                if (packageInfoService.exist(name)) {
                    logger.info("Replacing Martini Package '{}'", name);
                    packageManager.unloadPackage(name, true);
                    packageInfoService.delete(name);
                }
                // Packages are installed one at a time in map order. If one fails, those installed
                // before it stay installed.
                install(entry.getValue(), packageFileSystem.resolvePath(name));
                // The result is read back through the info service, so the returned info reflects
                // what the stored config and folders now hold.
                infos.add(packageInfoService.findByName(name).orElseThrow(() -> new IllegalStateException(
                        "Martini Package '" + name + "' was copied but cannot be read")));
                logger.info("Imported Martini Package '{}'", name);
            }
            return infos;
        } finally {
            FileUtils.deleteQuietly(extracted.toFile());
        }
    }

    private static void unzip(InputStream inputStream, Path target) throws IOException {
        ZipInputStream zip = new ZipInputStream(inputStream);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            // Entry names are resolved against the target and normalized, so a name such as a/./b
            // lands at a/b.
            Path path = target.resolve(entry.getName()).normalize();
            if (entry.isDirectory()) {
                Files.createDirectories(path);
            } else {
                // Parent folders are made here because a zip need not list a directory entry
                // before the files inside it.
                Files.createDirectories(path.getParent());
                // ZipInputStream stops reading at the end of the current entry, so this copies
                // just that entry's bytes. Without REPLACE_EXISTING, a second entry with the same
                // name throws FileAlreadyExistsException.
                Files.copy(zip, path);
            }
            zip.closeEntry();
        }
    }

    /**
     * @return the descriptors of the zip's package folders; files below a package folder are part
     * of that package
     */
    private static List<Path> findDescriptors(Path root) throws IOException {
        List<Path> descriptors;
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting by depth puts every descriptor after those in folders above it, which the
            // nesting check below relies on.
            descriptors = walk
                    .filter(p -> p.getFileName().toString().equals(PackageFileSystemConstant.PACKAGE_DESCRIPTOR_FILE))
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparingInt(Path::getNameCount))
                    .collect(Collectors.toList());
        }
        List<Path> packageDescriptors = new ArrayList<>();
        for (Path descriptor : descriptors) {
            // Path.startsWith compares whole name elements. With the descriptor in folder a
            // accepted, one in a/b is skipped but one in ab is kept. A root descriptor makes every
            // other descriptor nested, so it leaves a single package.
            boolean nested = packageDescriptors.stream().anyMatch(d -> descriptor.startsWith(d.getParent()));
            if (!nested) {
                packageDescriptors.add(descriptor);
            }
        }
        return packageDescriptors;
    }

    private static void install(Path source, PackagePath target) throws IOException {
        Files.createDirectories(target.toPath());
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            // The source folder itself is skipped. Sorting puts every folder before the paths
            // inside it, because a path's parent is a prefix of the path.
            paths = walk.filter(p -> !p.equals(source)).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) {
            // Backslashes in the relative path are turned into forward slashes before it is
            // resolved as a package path.
            PackagePath destination = target.resolve(source.relativize(path).toString().replace('\\', '/'));
            if (Files.isDirectory(path)) {
                Files.createDirectories(destination.toPath());
            } else {
                try (InputStream in = Files.newInputStream(path)) {
                    // A file that already exists at the destination is overwritten.
                    destination.write(in, WriteOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
