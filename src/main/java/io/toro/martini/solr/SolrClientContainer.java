/*
 * Keeps one package's Solr clients in two layers. getSolrClient returns a per-core view from a
 * size-bounded Caffeine cache, and a view's start has the factory build the real client, which is
 * kept in activeClients by core name. A view leaving the cache closes both the view and its real
 * client. A lock orders starts and closes and guards the destroyed flag, while requests read the
 * concurrent map without it.
 */
package io.toro.martini.solr;

import com.github.benmanes.caffeine.cache.CacheWriter;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SolrClientContainer {

	private final Logger logger;
	private boolean destroyed = false;
	private final Lock lock = new ReentrantLock();
	private final SolrClientFactory solrClientFactory;
	private final String packageName;
	private final Map<String, MartiniSolrClient> activeClients;
	private final LoadingCache<String, MartiniPackageSolrClient> viewCache;

	public SolrClientContainer(final String packageName, final int cachedClients, final SolrClientFactory solrClientFactory) {
		
		if(packageName == null || packageName.length() == 0) {
			throw new IllegalArgumentException("packageName is null");
		}
		
		this.packageName = packageName;
		this.solrClientFactory = Objects.requireNonNull(solrClientFactory, "solrClientFactory is null");
		this.activeClients = new ConcurrentHashMap<>();
		this.logger = LoggerFactory.getLogger("Martini Package Solr Client [" + packageName + "]");
		// maximumSize counts views, not real clients; e.g. with 20, a 21st distinct core name can
		// evict a view and close its client even while a caller still holds that view, whose
		// requests then fail until it is started again.
		this.viewCache = Caffeine.newBuilder()
													.maximumSize(cachedClients)
													.writer(new SyncRemovalListener())
													.build(coreName -> new MartiniPackageSolrClient(coreName));
	}
	
	public MartiniPackageSolrClient getSolrClient(final String coreName) {
		return viewCache.get(coreName);
	}
	
	public void close() {
		// Invalidating first lets each view close its own client; the loop then closes any clients
		// left over and removes only those whose close succeeded.
		viewCache.invalidateAll();
		lock.lock();
		try {
			// Iterates over a snapshot of the values, so removals inside the loop do not change
			// the entries visited.
			for(final MartiniSolrClient active : new ArrayList<>(activeClients.values())) {
				try {
					active.close();
					activeClients.remove(active.getCoreName());
				} catch(final Exception e) {
					logger.warn("There was a problem in closing Solr Client '{}'. Resource may not be fully released", active.getCoreName(), e);
				}
			}

			try {
				solrClientFactory.close();
			} catch (final Exception e) {
				logger.warn("There was a problem closing solrClientFactory in Martini Package '{}'. Resource may not be fully released", packageName);
			}
		} finally {
			// Set even when closing fails, so every later start throws IllegalStateException.
			this.destroyed = true;
			lock.unlock();
		}
	}
	
	private static class SyncRemovalListener implements CacheWriter<String, MartiniPackageSolrClient> {

		@Override
		public void write(String key, MartiniPackageSolrClient value) {
			//DO NOTHING
		}

		@Override
		public void delete(String key, MartiniPackageSolrClient client, RemovalCause cause) {
			// Called for every removal cause, including size eviction and invalidateAll.
			Objects.requireNonNull(client).close();
		}
	}
	
	public final class MartiniPackageSolrClient extends MartiniSolrClient {

		private static final long serialVersionUID = -8400581882517618433L;
		private final String coreName;

		private MartiniPackageSolrClient(final String coreName) {
			this.coreName = Objects.requireNonNull(coreName, "coreName is null");
		}

		@Override
		public final String getCoreName() {
			return coreName;
		}
		
		@Override
		public final String getPrefixedCoreName() {
			return coreName; 
		}	
		
		@Override
		public void close() throws SolrException {
			lock.lock();
			try {
				// A view that was never started has nothing to close. The finally block still
				// drops the map entry, even when the real close throws, and that exception reaches
				// the caller.
				final MartiniSolrClient client = activeClients.get(coreName);
				if(client == null) {
					return;
				}
				
				client.close();
			} finally {
				activeClients.remove(coreName);
				lock.unlock();
			}		
			
		}

		public String getPackageName() {
			return packageName;
		}
		
		@Override
		public void start() throws SolrException {
			lock.lock();
			try {
				if(destroyed) {
					throw new IllegalStateException("Solr Client Container is destroyed. Container can no longer start Solr Clients");
				}
				
				// Starting an already active core does nothing. A new client is registered before
				// its start call, and an exception from start propagates with that entry left in
				// place.
				MartiniSolrClient client = activeClients.get(coreName);
				if(client == null) {
					client = solrClientFactory.createSolrClient(coreName);
					activeClients.put(coreName, client);
					client.start();
				}
			} finally {
				lock.unlock();
			}
			
			
		}

		@Override
		public NamedList<Object> request(final SolrRequest request, String collection) throws SolrServerException, IOException {
			// Read without the lock; a view that is unstarted or closed fails here.
			final SolrClient client = activeClients.get(coreName);
			if(client == null) {
				throw new SolrServerException("Solr Client [" + coreName + "] is not ready for Solr Request");
			}
			// A null or blank collection, such as "  ", is replaced by the view's core name.
			if(collection == null || collection.trim().length() == 0) {
				collection = coreName;
			}
			return client.request(request, collection);
		}

		@Override
		public boolean isStarted() {
			return activeClients.get(coreName) != null;
		}

	}

}
