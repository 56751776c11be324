/*
 * Extends CoreContainer so that registering and unloading a core is serialized per core name. load
 * registers a descriptor on demand by running the locator's discovery and keeping the entry whose
 * name matches. Both unload overloads take the same per-name lock, so load and unload for one name
 * never overlap.
 */
package org.apache.solr.core;

import com.google.common.util.concurrent.Striped;

import java.util.Properties;
import java.util.concurrent.locks.Lock;

import org.apache.solr.common.SolrException;

public class ToroCoreContainer extends CoreContainer {

    /**
     * Five lazily created, weakly held locks. Names are hashed onto them, so two different names
     * may share a lock and wait on each other.
     */
    private final Striped<Lock> stripedLock = Striped.lazyWeakLock(5);


    public ToroCoreContainer() {
        super();
    }

    public ToroCoreContainer(SolrResourceLoader loader) {
        super(loader);
    }

    public ToroCoreContainer(String solrHome) {
        super(solrHome);
    }

    public ToroCoreContainer(NodeConfig config) {
        super(config);
    }

    public ToroCoreContainer(NodeConfig config, Properties properties) {
        super(config, properties);
    }

    public ToroCoreContainer(NodeConfig config, Properties properties, boolean asyncSolrCoreLoad) {
        super(config, properties, asyncSolrCoreLoad);
    }

    public ToroCoreContainer(NodeConfig config, Properties properties, CoresLocator locator) {
        super(config, properties, locator);
    }

    public ToroCoreContainer(NodeConfig config, Properties properties, CoresLocator locator, boolean asyncSolrCoreLoad) {
        super(config, properties, locator, asyncSolrCoreLoad);
    }

    /**
     * Only registers the descriptor and does not open the core. A closed container is rejected
     * before any lock is taken.
     */
    public void load(String name) {
        if (isShutDown()) {
            throw new IllegalStateException("This CoreContainer has been closed");
        }

        final Lock lock = stripedLock.get(name);
        lock.lock();

        try {
            CoreDescriptor foundDescriptor = getCoreDescriptor(name);
            if (foundDescriptor == null) {
                // Discovery builds descriptors for every core the locator knows, and only the
                // first match by name is kept.
                for(final CoreDescriptor descriptor : getCoresLocator().discover(this)) {
                    if (name.equals(descriptor.getName())) {
                        foundDescriptor = descriptor;
                        break;
                    }
                }

                if (foundDescriptor != null) {
                    solrCores.addCoreDescriptor(foundDescriptor);

                    return;
                }
            } else {
                // A name that is already registered returns at once, without running discovery
                // again.
                return;
            }

            // Reached only when discovery found no core with this name.
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                    "No such core: " + name);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void unload(String name) {
        // Uses the same stripe as load, so an unload waits for an in-progress load of that name.
        final Lock lock = stripedLock.get(name);
        lock.lock();

        try {
            super.unload(name);

        } finally {
            lock.unlock();
        }
    }

    @Override
    public void unload(String name, boolean deleteIndexDir, boolean deleteDataDir, boolean deleteInstanceDir) {
        final Lock lock = stripedLock.get(name);
        lock.lock();

        try {
            super.unload(name, deleteIndexDir, deleteDataDir, deleteInstanceDir);

        } finally {
            lock.unlock();
        }
    }
}
