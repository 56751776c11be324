/*
 * Ties a package's lifecycle to a Solr client container. Starting builds the container from the
 * package name, the cache size and a client factory made for this package, then registers a
 * SolrFeature that exposes it. Stopping removes the feature before closing the container, and
 * rollback runs the same stop.
 */
package io.toro.martini.ipackage;

import io.toro.martini.solr.SolrClientContainer;
import io.toro.martini.solr.SolrClientFactoryProducer;
import io.toro.martini.solr.SolrFeature;

final class SolrComponent extends PackageComponent {

	private final static String COMPONENT_NAME = "Solr Component";
	private final SolrClientFactoryProducer solrClientFactoryProducer;
	private final int solrClientLruCacheSize;
	private SolrClientContainer solrClientContainer;

	SolrComponent(MartiniPackage martiniPackage, SolrClientFactoryProducer solrClientFactoryProducer, int solrClientLruCacheSize) {
		super(martiniPackage, COMPONENT_NAME);
		this.solrClientFactoryProducer = solrClientFactoryProducer;
		this.solrClientLruCacheSize = solrClientLruCacheSize;
	}

	@Override
	protected void startInternal() {
		// The producer makes a new factory on every start, so each start gets a fresh container
		// bound to this package.
		solrClientContainer = new SolrClientContainer(getMartiniPackage().getName(), solrClientLruCacheSize, solrClientFactoryProducer.createFactory(getMartiniPackage()));
		getMartiniPackage().addFeature(new SolrFeature(getMartiniPackage(), solrClientContainer));
	}

	@Override
	protected void stopInternal() {
		getMartiniPackage().removeFeature(SolrFeature.class);
		try {
			// Null when stop or rollback runs before any start; a close failure is logged as a
			// warning rather than rethrown.
			if(solrClientContainer != null) {
				solrClientContainer.close();
			}
		} catch (final Exception e) {
			logger.warn("There was a problem in closing Solr Feature. Memory leak may occur", e);
		}
	}

	@Override
	protected void internalRollback() {
		stopInternal();
	}

}
