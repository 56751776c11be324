/*
 * Creates one package's clients over a single container shared by all of them. The container is
 * created lazily by getCoreContainer under the instance lock, so the first client of any core
 * builds it and later clients reuse it. close shuts the container down and forgets it, so a client
 * requested afterwards starts a new one. Clients created before close keep the old, shut-down
 * container, which is why their own close checks isShutDown.
 */
package io.toro.martini.solr;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Properties;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.MetricsConfig;
import org.apache.solr.core.NodeConfig;
import org.apache.solr.core.PackageCorePropertiesLocator;
import org.apache.solr.core.PluginInfo;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.core.ToroCoreContainer;
import org.apache.solr.logging.LogWatcherConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client factory of one package: all its cores run in one embedded {@link ToroCoreContainer} whose
 * home is the package's solr folder. The container is built on the first client request and shut
 * down by {@link #close()}. Solr's log watcher and metrics history (a collector thread per
 * container) are off.
 */
final class EmbeddedSolrClientFactory extends AbstractSolrClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddedSolrClientFactory.class);

    private final String packageName;
    private final SolrCoreProvider coreProvider;
    private final Path solrHome;
    private final Path solrDataDirectory;
    private final ClassLoader classLoader;
    /**
     * Guarded by this object's lock; it is null before the first client is created and again after
     * close.
     */
    private ToroCoreContainer coreContainer;

    EmbeddedSolrClientFactory(String packageName, SolrCoreProvider coreProvider, Path solrHome,
                              Path solrDataDirectory, ClassLoader classLoader) {
        super(coreProvider);
        this.packageName = Objects.requireNonNull(packageName, "packageName is null");
        this.coreProvider = coreProvider;
        this.solrHome = Objects.requireNonNull(solrHome, "solrHome is null");
        this.solrDataDirectory = Objects.requireNonNull(solrDataDirectory, "solrDataDirectory is null");
        // Parent class loader of the resource loader, letting core configurations refer to classes
        // on the package's class path.
        this.classLoader = classLoader;
    }

    @Override
    public MartiniSolrClient createSolrClientInternal(SolrCore core) {
        return new EmbeddedMartiniSolrClient(getCoreContainer(), core.getName());
    }

    private synchronized ToroCoreContainer getCoreContainer() {
        if (coreContainer == null) {
            logger.info("Starting embedded Solr of Martini Package '{}' in '{}'", packageName, solrHome);
            // The node is named after the package. LogWatcherConfig(false, ...) turns the log
            // watcher off, and the history plugin's enable=false stops the metrics history
            // collector.
            NodeConfig config = new NodeConfig.NodeConfigBuilder(packageName, new SolrResourceLoader(solrHome, classLoader))
                    .setLogWatcherConfig(new LogWatcherConfig(false, null, null, 0))
                    .setMetricsConfig(new MetricsConfig.MetricsConfigBuilder()
                            .setHistoryHandler(new PluginInfo("history", Collections.singletonMap("enable", "false"), new NamedList<>(), null))
                            .build())
                    .build();
            // Core discovery goes through a locator built from the package's core provider and
            // both directories, rather than through a scan of the solr home.
            ToroCoreContainer container = new ToroCoreContainer(config, new Properties(),
                    new PackageCorePropertiesLocator(packageName, coreProvider, solrHome, solrDataDirectory));
            // The field is assigned only after load succeeds, so a failed load leaves it null and
            // the next client creation tries again.
            container.load();
            coreContainer = container;
        }
        return coreContainer;
    }

    @Override
    public synchronized void close() {
        if (coreContainer != null) {
            // The field is cleared before shutdown, so the factory forgets the container even if
            // shutdown throws.
            CoreContainer container = coreContainer;
            coreContainer = null;
            container.shutdown();
        }
    }
}
