/*
 * Turns the root element of an old-form descriptor into a package config. supports() checks the
 * root's element name, and convert() builds the descriptor from the root's name, id and version
 * attributes, then reads the sections with the same helper the current form uses. The result is
 * wrapped in OldMartiniPackage, which forwards every call to the built config; its type alone
 * marks a config as read from the old form.
 */
package io.toro.martini.ipackage;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads descriptors of the old form, whose root element {@code <martini-package>} carries the
 * package's identity as attributes ({@code name}, {@code id} for the marketplace id,
 * {@code version}) and holds the same sections as the current form. The result is an
 * {@link OldMartiniPackage}, which the file repository rewrites in the current form.
 */
final class MartiniPackageBackwardCompatibleConverter {

    static final String OLD_ROOT = "martini-package";

    boolean supports(Element root) {
        // getNodeName is the qualified name, so a prefixed root such as x:martini-package does not
        // match.
        return OLD_ROOT.equals(root.getNodeName());
    }

    OldMartiniPackage convert(String packageName, Element root) throws MartiniPackageConversionException {
        String name = DefaultPackageSerializerProvider.attribute(root, "name");
        // When the name attribute comes back null, the folder name is used: a folder "orders" with
        // no name attribute gives a package named "orders".
        PackageDescriptor descriptor = new PackageDescriptor.Builder(name == null ? packageName : name,
                DefaultPackageSerializerProvider.attribute(root, "id"))
                .version(DefaultPackageSerializerProvider.attribute(root, "version"))
                .build();
        // readSections fills the builder it is given and returns it, so build() yields a config
        // carrying the descriptor made above.
        PackageConfig config = DefaultPackageSerializerProvider
                .readSections(root, new DefaultPackageConfig.Builder(descriptor))
                .build();
        return new OldMartiniPackage(config);
    }

    /**
     * A config read from an old-form descriptor.
     */
    static final class OldMartiniPackage implements PackageConfig {

        /**
         * Every method below forwards to this config unchanged.
         */
        private final PackageConfig config;

        /**
         * The constructor is private, so only convert() creates these.
         */
        private OldMartiniPackage(PackageConfig config) {
            this.config = config;
        }

        @Override
        public Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs() {
            return config.getFeatureConfigs();
        }

        @Override
        public <R extends FeatureConfig> Optional<R> getFeatureConfig(Class<R> configClass) {
            return config.getFeatureConfig(configClass);
        }

        @Override
        public <R extends FeatureConfig> Optional<R> getFeatureConfig(String configClass) {
            return config.getFeatureConfig(configClass);
        }

        @Override
        public PackageDescriptor getPackageDescriptor() {
            return config.getPackageDescriptor();
        }

        @Override
        public PackageState getStateOnStartup() {
            return config.getStateOnStartup();
        }

        @Override
        public Optional<URI> getPackageDocumentationUri() {
            return config.getPackageDocumentationUri();
        }

        @Override
        public Set<PackageDependency> getPackageDependencies() {
            return config.getPackageDependencies();
        }

        @Override
        public List<String> getStartUpServices() {
            return config.getStartUpServices();
        }

        @Override
        public List<String> getShutdownServices() {
            return config.getShutdownServices();
        }

        @Override
        public String getName() {
            return config.getName();
        }

        @Override
        public String getVersion() {
            return config.getVersion();
        }

        @Override
        public String getMarketplaceId() {
            return config.getMarketplaceId();
        }
    }
}
