/*
 * Serves the configuration of the one system package as a repository. A lookup matches only the
 * package named by the system package path. The config is parsed from that package's descriptor
 * file on first use and then cached in a volatile field. save serialises a config back to the same
 * descriptor file and refreshes the cache when it is given the wrapper type. Deleting the system
 * package is refused. Each config handed out is wrapped in SystemPackageConfig, which delegates
 * every call to the parsed config.
 */
package io.toro.martini.ipackage;

import com.google.common.base.Preconditions;

import io.toro.martini.ipackage.fs.PackagePath;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class SystemPackageConfigRepository implements PackageConfigRepository {

    private final PackagePath systemPackagePath;
    private final String packageDescriptorFile;
    private final MartiniPackageSerializer serializer;

    /**
     * Null until the first read or until save receives a SystemPackageConfig. Once set, it is
     * returned without rereading the descriptor, so edits made to the file other than through save
     * are not seen.
     */
    private volatile SystemPackageConfig cachePackageConfig;

    public SystemPackageConfigRepository(PackagePath systemPackagePath,
                                         String packageDescriptorFile,
                                         MartiniPackageSerializer serializer) {

        // Rejects empty descriptor file names as well as null ones.
        Preconditions.checkArgument(packageDescriptorFile != null && packageDescriptorFile.length() > 0, "packageDescriptorFile is null");
        this.packageDescriptorFile = packageDescriptorFile;

        this.systemPackagePath = Objects.requireNonNull(systemPackagePath, "systemPackagePath must not be null");
        this.serializer = Objects.requireNonNull(serializer, "Martini Package serializer is null");
    }

    String getPackageName() {
        return systemPackagePath.getPackageName();
    }

    @Override
    public Optional<PackageConfig> findByName(String packageName) {
        // Any other name, null included, gives empty without touching the descriptor, so a name
        // mismatch never triggers parsing.
        if(!this.systemPackagePath.getPackageName().equals(packageName)) return Optional.empty();

        return Optional.of(getPackageConfig());
    }

    private PackageConfig getPackageConfig() {
        // The descriptor path is resolved on every call, even when the cache is filled. It is used
        // only to open the file or to name it in the error.
        PackagePath packageDescriptor = systemPackagePath.resolve(packageDescriptorFile);

        if (cachePackageConfig == null) {
            // Try-with-resources closes the stream after parsing. An IOException here is rethrown
            // unchecked with the descriptor path, and the cache stays null, so the next call tries
            // to parse again.
            try (InputStream descriptor = packageDescriptor.getInputStream(StandardOpenOption.READ)) {
                cachePackageConfig = new SystemPackageConfig(serializer.from(systemPackagePath.getPackageName(), descriptor));
            } catch (IOException e) {
                throw new RuntimeException("Unable to parse Martini Package Descriptor file located in ["+packageDescriptor.toString()+"]", e);
            }
        }
        return cachePackageConfig;
    }

    @Override
    public Collection<PackageConfig> findAll() {
        // Always a one-element collection, parsing the descriptor first if it has not been read
        // yet.
        return Collections.singleton(getPackageConfig());
    }

    @Override
    public PackageConfig save(PackageConfig martiniPackage) {
        // The name check runs before serialising, so a config for another package is refused
        // without anything being written.
        if(!martiniPackage.getName().equals(this.systemPackagePath.getPackageName())) {
            throw new UnsupportedOperationException("Not allowed to save System Package other than ["+this.systemPackagePath.getPackageName()+"]");
        }

        String xml = this.serializer.to(martiniPackage);

        PackagePath systemPackageDescriptorPath = systemPackagePath.resolve(packageDescriptorFile);

        try {

            // Files.write with no options creates the descriptor, or truncates and overwrites it.
            // Because the write comes before the cache update, a failed write leaves the cached
            // config as it was.
            Files.write(systemPackageDescriptorPath.toPath(), xml.getBytes());

        } catch (IOException e) {
            throw new RuntimeException("There was a problem in trying to save Martini Package ["+ martiniPackage.getName() +"] . " +
                                               "Unable to persist Martini Package Descriptor to path ["+systemPackageDescriptorPath.toString()+"]", e);
        }

        // Only a SystemPackageConfig replaces the cache. Any other config is written to disk and
        // returned in a new wrapper, while the cache keeps its earlier value.
        if(martiniPackage instanceof SystemPackageConfig) {
            this.cachePackageConfig = ((SystemPackageConfig) martiniPackage);
            return this.cachePackageConfig;
        }

        return new SystemPackageConfig(martiniPackage);
    }

    @Override
    public boolean deleteByName(String name) {
        // Only the system package's own name is refused. Any other name returns false, because
        // this repository holds no other package.
        if(this.systemPackagePath.getPackageName().equals(name)) {
            throw new UnsupportedOperationException("Not allowed to delete System Package ["+this.systemPackagePath.getPackageName()+"]");
        }

        return false;
    }

    /**
     * Forwards each PackageConfig getter to the wrapped config. The private constructor means only
     * the repository creates these, which lets save use instanceof to recognise a config that came
     * from here.
     */
    public static final class SystemPackageConfig implements PackageConfig {

        private final PackageConfig realPackageConfig;

        private SystemPackageConfig(PackageConfig realPackageConfig) {
            this.realPackageConfig = Objects.requireNonNull(realPackageConfig, "Package config is null");
        }

        @Override
        public Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs() {
            return this.realPackageConfig.getFeatureConfigs();
        }

        @Override
        public <R extends FeatureConfig> Optional<R> getFeatureConfig(Class<R> configClass) {
            return this.realPackageConfig.getFeatureConfig(configClass);
        }

        @Override
        public <R extends FeatureConfig> Optional<R> getFeatureConfig(String configClass) {
            return this.realPackageConfig.getFeatureConfig(configClass);
        }

        @Override
        public PackageDescriptor getPackageDescriptor() {
            return this.realPackageConfig.getPackageDescriptor();
        }

        @Override
        public PackageState getStateOnStartup() {
            return this.realPackageConfig.getStateOnStartup();
        }

        @Override
        public Optional<URI> getPackageDocumentationUri() {
            return this.realPackageConfig.getPackageDocumentationUri();
        }

        @Override
        public Set<PackageDependency> getPackageDependencies() {
            return this.realPackageConfig.getPackageDependencies();
        }

        @Override
        public List<String> getStartUpServices() {
            return this.realPackageConfig.getStartUpServices();
        }

        @Override
        public List<String> getShutdownServices() {
            return this.realPackageConfig.getShutdownServices();
        }

        @Override
        public String getName() {
            return this.realPackageConfig.getName();
        }

        @Override
        public String getVersion() {
            return this.realPackageConfig.getVersion();
        }

        @Override
        public String getMarketplaceId() {
            return this.realPackageConfig.getMarketplaceId();
        }
    }
}
