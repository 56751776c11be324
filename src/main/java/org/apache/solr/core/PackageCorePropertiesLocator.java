/*
 * Turns the cores that a SolrCoreProvider lists into Solr core descriptors, so cores are
 * discovered from the provider and not by scanning directories. discover asks the provider for
 * every core and builds one descriptor per core through buildCoreDescriptor. Each descriptor
 * starts from the core's optional core.properties under the root directory, then gets the
 * provider's name plus default data-directory and load-on-startup settings.
 */
package org.apache.solr.core;

import com.google.common.collect.Maps;
import io.toro.martini.solr.SolrCoreProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.solr.common.SolrException;

public final class PackageCorePropertiesLocator extends CorePropertiesLocator {

    private final String packageName;
    private final SolrCoreProvider solrCoreProvider;
    private final Path rootDirectory;
    private final Path solrDataDirectory;

    public PackageCorePropertiesLocator(String packageName,
                                        SolrCoreProvider solrCoreProvider,
                                        Path rootDirectory,
                                        Path solrDataDirectory) {
        super(rootDirectory);
        this.packageName = packageName;
        this.solrCoreProvider = solrCoreProvider;
        this.rootDirectory = rootDirectory;
        this.solrDataDirectory = solrDataDirectory;
    }

    @Override
    public List<CoreDescriptor> discover(final CoreContainer cc) {
        final Collection<io.toro.martini.solr.SolrCore> solrCores = solrCoreProvider.findAll();
        // With no cores from the provider, an empty list is returned and no files are touched.
        if (solrCores.isEmpty()) {
            return Collections.emptyList();
        }
        final List<CoreDescriptor> descriptors = new ArrayList<>();
        for(final io.toro.martini.solr.SolrCore solrCore : solrCores) {
            descriptors.add(buildCoreDescriptor(solrCore, cc));

        }
        return descriptors;
    }

    @Override
    public void delete(final CoreContainer cc, final CoreDescriptor... coreDescriptors) {

    }

    protected CoreDescriptor buildCoreDescriptor(final io.toro.martini.solr.SolrCore solrCore,
                                                 final CoreContainer cc) {

        // The config path is root/<core name>/core.properties, so a core named "orders" is read
        // from root/orders/core.properties.
        final Path corePropertiesConfig = rootDirectory.resolve(solrCore.getName()).resolve("core.properties");
        final Properties coreProperties = new Properties();

        // With no file, only the defaults below apply; a file that cannot be read fails the core.
        // Defaults fill any keys that are still absent.
        if (Files.exists(corePropertiesConfig)) {
            try (final InputStream fis = Files.newInputStream(corePropertiesConfig)) {
                coreProperties.load(fis);
            } catch (final IOException ioException) {
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Unable to read " + corePropertiesConfig, ioException);
            }
        }

        // The provider's name always wins, so any "name" key in the file is replaced.
        coreProperties.setProperty("name", solrCore.getName());
        if (!coreProperties.containsKey(CoreDescriptor.CORE_DATADIR)) {
            // The default data directory nests the core under the package, for example
            // dataDir/pkg/orders for package "pkg" and core "orders".
            final Path solrDataPath = solrDataDirectory.resolve(packageName).resolve(solrCore.getName());
            coreProperties.setProperty(CoreDescriptor.CORE_DATADIR, solrDataPath.toString());
        }

        if (!coreProperties.containsKey(CoreDescriptor.CORE_LOADONSTARTUP)) {
            // Unless the file says otherwise, cores are not opened when the container starts.
            coreProperties.setProperty(CoreDescriptor.CORE_LOADONSTARTUP, "false");
        }

        // The instance directory is the folder that holds core.properties, even when that file
        // does not exist.
        return new CoreDescriptor(solrCore.getName(), corePropertiesConfig.getParent(),
                Maps.fromProperties(coreProperties), cc.getContainerProperties(), false);
    }

    @Override
    protected CoreDescriptor buildCoreDescriptor(Path propertiesFile,
                                                 CoreContainer cc) {
        // Descriptors here come only from provider entries, so this path-based overload throws.
        throw new UnsupportedOperationException("Should never happen");
    }
}
