/*
 * Reacts only to component STARTED events. It reads the package's Solr cores from its feature
 * config and starts one client per core through the package's SolrFeature. Each core has its own
 * try block, so one failure does not stop the rest.
 */
package io.toro.martini.ipackage;

import io.toro.martini.solr.SolrCore;
import io.toro.martini.solr.SolrFeature;
import io.toro.martini.solr.SolrFeatureConfig;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once a package's Solr component has started, starts the client of every Solr core the package
 * declares, so its cores are open and searchable. A core that fails to start is logged and the
 * others still start.
 */
final class SolrClientAutoStartLifeCycleListener implements ComponentLifeCycleListener {

    private static final Logger logger = LoggerFactory.getLogger(SolrClientAutoStartLifeCycleListener.class);

    @Override
    public void componentEvent(PackageComponentEvent packageComponentEvent) {
        // Events for every other component state are ignored.
        if (packageComponentEvent.getState() != ComponentState.STARTED) {
            return;
        }
        MartiniPackage martiniPackage = packageComponentEvent.getMartiniPackage();
        // A package with no Solr feature config yields an empty set.
        Set<SolrCore> cores = martiniPackage.getInfo().getConfig().getFeatureConfig(SolrFeatureConfig.class)
                .map(SolrFeatureConfig::getSolrCores)
                .orElse(Collections.emptySet());
        // Returning early means getFeature is never called for packages that declare no cores.
        if (cores.isEmpty()) {
            return;
        }
        SolrFeature feature = martiniPackage.getFeature(SolrFeature.class);
        for (SolrCore core : cores) {
            try {
                feature.getSolrClient(core.getName()).start();
            } catch (Exception e) {
                logger.error("Solr core '{}' of Martini Package '{}' failed to start", core.getName(), martiniPackage.getName(), e);
            }
        }
    }
}
