/*
 * Produces a new EmbeddedSolrClientFactory on each call, with no container running until its first
 * client is made. All factories share one data root, while instance directories and classes come
 * from the package itself. Cores are looked up through a PackageSolrCoreProvider, so later changes
 * to the package's descriptor are seen.
 */
package io.toro.martini.solr;

import io.toro.martini.ipackage.MartiniPackage;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Makes, for each package start, a factory of embedded Solr clients over the cores the package
 * declares. A core's instance directory is {@code <package home>/solr/<core>}; its index goes to
 * {@code <solrDataDirectory>/<package>/<core>} unless its core.properties names a dataDir.
 */
public final class EmbeddedSolrClientFactoryProducer implements SolrClientFactoryProducer {

    /** Folder of a package that holds its Solr cores, one sub-folder per core. */
    public static final String SOLR_FOLDER = "solr";

    /**
     * One data root shared by every package's factory; each package's indexes live beneath it.
     */
    private final Path solrDataDirectory;

    public EmbeddedSolrClientFactoryProducer(Path solrDataDirectory) {
        this.solrDataDirectory = Objects.requireNonNull(solrDataDirectory, "solrDataDirectory is null");
    }

    @Override
    public SolrClientFactory createFactory(MartiniPackage martiniPackage) {
        // Each call builds a fresh factory, so the caller owns it and must close it to shut its
        // container down.
        return new EmbeddedSolrClientFactory(martiniPackage.getName(),
                new PackageSolrCoreProvider(martiniPackage),
                martiniPackage.getInfo().getHome().toPath().resolve(SOLR_FOLDER),
                solrDataDirectory,
                martiniPackage.getClassLoader());
    }
}
