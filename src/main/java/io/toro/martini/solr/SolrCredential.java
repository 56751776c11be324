/*
 * Applies credentials to a given SolrJ request in place.
 */
package io.toro.martini.solr;

import org.apache.solr.client.solrj.SolrRequest;

public interface SolrCredential {

	void injectCredentials(SolrRequest<?> solrRequest);
	
}
