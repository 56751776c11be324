/*
 * Builds package infos on demand and caches nothing. Every lookup reads the config repository
 * again and resolves the home folder, the service folder and the properties. exist, create and
 * save all check against the repository's set of names. Creating makes the folders before saving
 * the config, and deleting removes the config before the folder.
 */
package io.toro.martini.ipackage;

import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.properties.ToroProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Packages as stored: the config from the config repository, the folders from the package file
 * system and the properties from the properties provider. A package's properties take in the
 * properties of the packages it depends on: a held one's, else one made from its stored config (a
 * dependency cycle is cut where it closes).
 */
final class DefaultPackageInfoService implements PackageInfoService {

    private final String serviceFolder;
    private final PackageFolderStructureCreator folderStructureCreator;
    private final PackageConfigRepository configRepository;
    private final MartiniPackageRepository packageRepository;
    private final PackageFileSystem fileSystem;
    private final PackagePropertiesProvider propertiesProvider;

    DefaultPackageInfoService(String serviceFolder, PackageFolderStructureCreator folderStructureCreator,
                              PackageConfigRepository configRepository, MartiniPackageRepository packageRepository,
                              PackageFileSystem fileSystem, PackagePropertiesProvider propertiesProvider) {
        this.serviceFolder = Objects.requireNonNull(serviceFolder, "serviceFolder is null");
        this.folderStructureCreator = Objects.requireNonNull(folderStructureCreator, "folderStructureCreator is null");
        this.configRepository = Objects.requireNonNull(configRepository, "configRepository is null");
        this.packageRepository = Objects.requireNonNull(packageRepository, "packageRepository is null");
        this.fileSystem = Objects.requireNonNull(fileSystem, "fileSystem is null");
        this.propertiesProvider = Objects.requireNonNull(propertiesProvider, "propertiesProvider is null");
    }

    @Override
    public boolean exist(String packageName) {
        return configRepository.packageNames().contains(packageName);
    }

    @Override
    public Optional<PackageInfo> findByName(String packageName) {
        return configRepository.findByName(packageName).map(this::toInfo);
    }

    private PackageInfo toInfo(PackageConfig config) {
        return toInfo(config, new HashSet<>());
    }

    /**
     * path holds the packages on the current chain of recursion, so a cycle stops where it closes.
     * For example, if A and B depend on each other and neither is loaded, A's info gets B, but the
     * B built inside it gets no A.
     */
    private PackageInfo toInfo(PackageConfig config, Set<String> path) {
        String name = config.getName();
        path.add(name);
        List<PackageInfo> dependencies = new ArrayList<>();
        for (PackageDependency dependency : config.getPackageDependencies()) {
            String parent = dependency.getName();
            // A loaded package's info is preferred over building a new one from its stored config.
            Optional<PackageInfo> info = packageRepository.getPackage(parent).map(MartiniPackage::getInfo);
            if (!info.isPresent() && !path.contains(parent)) {
                info = configRepository.findByName(parent).map(c -> toInfo(c, path));
            }
            // A dependency that is neither loaded nor stored, or that would close a cycle, is left
            // out without any error.
            info.ifPresent(dependencies::add);
        }
        // The name is removed again once its dependencies are done, so a package reached by two
        // routes is built once per route. For example, if A needs B and C and both need D, D is
        // built twice.
        path.remove(name);
        // Properties are made only after the dependency infos, so they can take in the
        // dependencies' properties.
        ToroProperties properties = propertiesProvider.get(fileSystem, config, dependencies);
        // The info is flagged as a system package only when the repository returned a
        // SystemPackageConfig.
        return new PackageInfo(config, fileSystem.resolvePath(name), fileSystem.resolvePath(name, serviceFolder),
                properties, config instanceof SystemPackageConfigRepository.SystemPackageConfig);
    }

    @Override
    public boolean delete(String packageName) {
        PackagePath home = fileSystem.resolvePath(packageName);
        // The config is deleted first, so the package no longer exists by name even if removing
        // its folder then fails.
        configRepository.deleteByName(packageName);
        try {
            // Returns true when the folder is gone after the delete call.
            return !home.delete().exist();
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to delete the folder of Martini Package '" + packageName + "'", e);
        }
    }

    @Override
    public PackageInfo create(PackageDescriptor descriptor) {
        return create(new DefaultPackageConfig.Builder(descriptor).build());
    }

    @Override
    public PackageInfo create(PackageConfig packageConfig) {
        String name = packageConfig.getName();
        if (exist(name)) {
            throw new IllegalStateException("Martini Package '" + name + "' already exists");
        }
        // Folders are made before the config is saved. The info is built from the config that save
        // returns.
        folderStructureCreator.create(fileSystem.resolvePath(name));
        return toInfo(configRepository.save(packageConfig));
    }

    @Override
    public PackageInfo save(PackageConfig packageConfig) {
        // save only updates an existing package. An unknown name throws, and create is how a
        // package is added.
        if (!exist(packageConfig.getName())) {
            throw new IllegalStateException("Martini Package '" + packageConfig.getName() + "' does not exist");
        }
        return toInfo(configRepository.save(packageConfig));
    }

    @Override
    public Set<String> packageNames() {
        return configRepository.packageNames();
    }

    @Override
    public Collection<PackageInfo> findAll() {
        List<PackageInfo> infos = new ArrayList<>();
        for (PackageConfig config : configRepository.findAll()) {
            infos.add(toInfo(config));
        }
        return infos;
    }
}
