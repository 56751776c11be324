/*
 * Creates one SolrComponent per package, all sharing the same client factory producer and cache
 * size, and attaches the configured lifecycle listeners to each new component.
 */
package io.toro.martini.ipackage;

import io.toro.martini.solr.SolrClientFactoryProducer;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

final class SolrComponentFactory implements PackageComponentFactory<SolrComponent> {

	private final SolrClientFactoryProducer solrClientFactoryProducer;
	private final int solrClientLruCacheSize;
	private Collection<ComponentLifeCycleListener> listeners;

	public SolrComponentFactory(final SolrClientFactoryProducer solrClientFactoryProducer, final int solrClientLruCacheSize) {
		this.solrClientFactoryProducer = Objects.requireNonNull(solrClientFactoryProducer, "solrClientFactoryProducer is null");
		// Non-positive sizes fall back to 20: 0 or -5 gives 20, while 50 stays 50.
		this.solrClientLruCacheSize = solrClientLruCacheSize <= 0 ? 20 : solrClientLruCacheSize;
		
		listeners = Collections.emptyList();
	}
	
	/**
	 * Null resets to no listeners; otherwise the collection is kept by reference, so later changes
	 * to it affect components created afterwards.
	 */
	public void setListeners(final Collection<ComponentLifeCycleListener> listeners) {
		if(listeners == null) {
			this.listeners = Collections.emptyList();
		} else {
			this.listeners = listeners;
		}
	}	
	
	@Override
	public SolrComponent createComponent(final MartiniPackage packageContext) {
		final SolrComponent component = new SolrComponent(packageContext, solrClientFactoryProducer, solrClientLruCacheSize);
		listeners.forEach(component::addLifeCycleListener);
		return component;
	}

}
