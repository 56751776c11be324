/*
 * Answers core lookups from the package's SolrFeatureConfig. A package without that feature config
 * has no cores: findByName gives an empty Optional and findAll an empty set.
 */
package io.toro.martini.solr;

import io.toro.martini.ipackage.MartiniPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;

/**
 * Cores declared by a package: the {@link SolrFeatureConfig} of its descriptor. The descriptor is read
 * on every call, so a reconfigured package is seen on the next lookup.
 */
final class PackageSolrCoreProvider implements SolrCoreProvider {

    private final MartiniPackage martiniPackage;

    PackageSolrCoreProvider(MartiniPackage martiniPackage) {
        this.martiniPackage = Objects.requireNonNull(martiniPackage, "martiniPackage is null");
    }

    @Override
    public Optional<SolrCore> findByName(String name) {
        // Empty both when the package has no Solr config and when the config has no core of that
        // name.
        return getConfig().flatMap(config -> config.getSolrCore(name));
    }

    @Override
    public Collection<SolrCore> findAll() {
        // Returns the config's own collection when there is one, or an immutable empty set
        // otherwise.
        return getConfig().map(SolrFeatureConfig::getSolrCores).orElse(Collections.emptySet());
    }

    private Optional<SolrFeatureConfig> getConfig() {
        // Looked up on every call instead of cached, so a replaced package configuration takes
        // effect at the next lookup.
        return martiniPackage.getInfo().getConfig().getFeatureConfig(SolrFeatureConfig.class);
    }
}
