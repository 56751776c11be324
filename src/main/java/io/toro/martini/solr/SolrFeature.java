/*
 * Exposes a package's Solr client container as a package feature and rejects a null package or
 * container. Client lookups go straight to the container cache, so the same core name yields the
 * cached view until it is evicted.
 */
package io.toro.martini.solr;

import io.toro.martini.ipackage.Feature;
import io.toro.martini.ipackage.MartiniPackage;

import java.util.Objects;

public final class SolrFeature implements Feature {

	private final SolrClientContainer container;
	private final MartiniPackage owningPackage;
	
	public SolrFeature(final MartiniPackage owningPackage, SolrClientContainer container) {
		this.container = Objects.requireNonNull(container, "solrClientContianer is null");
		this.owningPackage = Objects.requireNonNull(owningPackage, "owningPackage is null");
	}

	@Override
	public final MartiniPackage getOwningPackage() {
		return owningPackage;
	}
	
	public SolrClientContainer.MartiniPackageSolrClient getSolrClient(String coreName) {
		return container.getSolrClient(coreName);
	}

	
}
