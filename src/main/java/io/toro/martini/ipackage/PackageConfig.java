/*
 * Read-only view of a package's descriptor; PackageInfo pairs it with the package's folders, and
 * the repositories and services store and find it by getName().
 */
package io.toro.martini.ipackage;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What a package's descriptor says: its identity, the state it starts in, its dependencies, its
 * startup and shutdown services, its documentation page and its feature configs.
 */
public interface PackageConfig {

    /**
     * Feature configs keyed by their class, so each feature class has at most one config; the two
     * getFeatureConfig overloads look up a single one.
     */
    Map<Class<? extends FeatureConfig>, FeatureConfig> getFeatureConfigs();

    <R extends FeatureConfig> Optional<R> getFeatureConfig(Class<R> configClass);

    /**
     * @param configClass the feature config's fully qualified class name
     */
    <R extends FeatureConfig> Optional<R> getFeatureConfig(String configClass);

    PackageDescriptor getPackageDescriptor();

    PackageState getStateOnStartup();

    Optional<URI> getPackageDocumentationUri();

    Set<PackageDependency> getPackageDependencies();

    List<String> getStartUpServices();

    List<String> getShutdownServices();

    String getName();

    String getVersion();

    String getMarketplaceId();
}
