/*
 * Holds a package's settings as an immutable value: its descriptor, its start-up state, a
 * documentation link, its dependencies, its start-up and shutdown service lists, and its feature
 * configs keyed by class. The Builder gathers the values and ignores most null arguments. Then
 * build copies every collection into an unmodifiable one, so later changes to the builder, or to
 * collections passed to it, never reach a built config. Name, version and marketplace id are read
 * straight from the descriptor.
 */
package io.toro.martini.ipackage;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable {@link PackageConfig}, made with its {@link Builder}.
 */
public final class DefaultPackageConfig implements PackageConfig {

    private final PackageDescriptor descriptor;
    private final PackageState stateOnStartup;
    private final URI documentationUri;
    private final Set<PackageDependency> dependencies;
    private final List<String> startUpServices;
    private final List<String> shutdownServices;
    private final Map<Class<? extends FeatureConfig>, FeatureConfig> featureConfigs;

    private DefaultPackageConfig(Builder builder) {
        this.descriptor = builder.descriptor;
        this.stateOnStartup = builder.stateOnStartup;
        this.documentationUri = builder.documentationUri;
        // Copying here, and not in the setters, is what detaches the built config. The setters
        // keep the caller's own collection, so changes made to it before build still show up.
        // Insertion order is kept for dependencies and feature configs.
        this.dependencies = Collections.unmodifiableSet(new LinkedHashSet<>(builder.dependencies));
        this.startUpServices = Collections.unmodifiableList(new ArrayList<>(builder.startUpServices));
        this.shutdownServices = Collections.unmodifiableList(new ArrayList<>(builder.shutdownServices));
        this.featureConfigs = Collections.unmodifiableMap(new LinkedHashMap<>(builder.featureConfigs));
    }

    @Override
    public Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs() {
        return featureConfigs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends FeatureConfig> Optional<R> getFeatureConfig(Class<R> configClass) {
        // The lookup uses the exact key, and the keys are runtime classes, so asking with a
        // superclass or interface of a stored config finds nothing. The cast is unchecked, so a
        // wrong R fails with ClassCastException only where the caller uses the value.
        return Optional.ofNullable((R) featureConfigs.get(configClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends FeatureConfig> Optional<R> getFeatureConfig(String configClass) {
        // Compares against the key's binary name as Class.getName gives it, so a nested class is
        // written Outer$Inner. An unknown name gives an empty Optional, and the first match in
        // insertion order wins.
        return featureConfigs.entrySet().stream()
                .filter(e -> e.getKey().getName().equals(configClass))
                .map(e -> (R) e.getValue())
                .findFirst();
    }

    @Override
    public PackageDescriptor getPackageDescriptor() {
        return descriptor;
    }

    @Override
    public PackageState getStateOnStartup() {
        return stateOnStartup;
    }

    @Override
    public Optional<URI> getPackageDocumentationUri() {
        // This is the only field that can be null, because the builder's default for it is null.
        return Optional.ofNullable(documentationUri);
    }

    @Override
    public Set<PackageDependency> getPackageDependencies() {
        return dependencies;
    }

    @Override
    public List<String> getStartUpServices() {
        return startUpServices;
    }

    @Override
    public List<String> getShutdownServices() {
        return shutdownServices;
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String getVersion() {
        return descriptor.getVersion();
    }

    @Override
    public String getMarketplaceId() {
        return descriptor.getMarketPlaceId();
    }

    @Override
    public String toString() {
        return "PackageConfig[" + getName() + "]";
    }

    /**
     * Builds a config; a null argument to any setter leaves the default (state STARTED, no
     * dependencies, services, documentation page or feature configs).
     */
    public static final class Builder {

        private final PackageDescriptor descriptor;
        /**
         * Defaults apply when a setter is never called or is called with null. The setters replace
         * the shared empty collections and never add to them.
         */
        private PackageState stateOnStartup = PackageState.STARTED;
        private URI documentationUri;
        private Collection<PackageDependency> dependencies = Collections.emptySet();
        private List<String> startUpServices = Collections.emptyList();
        private List<String> shutdownServices = Collections.emptyList();
        private final Map<Class<? extends FeatureConfig>, FeatureConfig> featureConfigs = new LinkedHashMap<>();

        public Builder(PackageDescriptor descriptor) {
            this.descriptor = Objects.requireNonNull(descriptor, "descriptor is null");
        }

        /**
         * Copies everything but the descriptor from the given config.
         */
        public Builder copyConfig(PackageConfig config) {
            // Each value goes through the public setter, so a null value in the given config keeps
            // the builder's current value instead of clearing it.
            stateOnStartup(config.getStateOnStartup());
            packageDocumentationUri(config.getPackageDocumentationUri().orElse(null));
            packageDependencies(config.getPackageDependencies());
            startUpServices(config.getStartUpServices());
            shutdownServices(config.getShutdownServices());
            // Feature configs are merged into those already put, each one replacing the entry of
            // the same class. The map is never cleared first.
            config.getFeatureConfigs().values().forEach(this::putFeatureMetadata);
            return this;
        }

        public Builder stateOnStartup(PackageState stateOnStartup) {
            if (stateOnStartup != null) {
                this.stateOnStartup = stateOnStartup;
            }
            return this;
        }

        public Builder packageDocumentationUri(URI documentationUri) {
            // Unlike the other setters, a null here clears any URI that was set before.
            this.documentationUri = documentationUri;
            return this;
        }

        public Builder packageDependencies(Collection<PackageDependency> dependencies) {
            if (dependencies != null) {
                // The caller's collection is kept as it is and only copied at build. Duplicates
                // collapse when it becomes a set there.
                this.dependencies = dependencies;
            }
            return this;
        }

        public Builder startUpServices(List<String> startUpServices) {
            if (startUpServices != null) {
                this.startUpServices = startUpServices;
            }
            return this;
        }

        public Builder shutdownServices(List<String> shutdownServices) {
            if (shutdownServices != null) {
                this.shutdownServices = shutdownServices;
            }
            return this;
        }

        /**
         * Puts a feature config under its class, replacing the one held for that class.
         */
        public Builder putFeatureMetadata(FeatureConfig featureConfig) {
            if (featureConfig != null) {
                // The key is getClass, so an instance of a subclass is stored under the subclass
                // and not under a type a caller might ask for.
                featureConfigs.put(featureConfig.getClass(), featureConfig);
            }
            return this;
        }

        public DefaultPackageConfig build() {
            return new DefaultPackageConfig(this);
        }
    }
}
