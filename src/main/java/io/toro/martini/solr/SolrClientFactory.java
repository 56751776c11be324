/*
 * Builds a MartiniSolrClient for a named core and is itself closeable.
 */
package io.toro.martini.solr;

import java.io.Closeable;

public interface SolrClientFactory extends Closeable {
	
	MartiniSolrClient createSolrClient(String coreName);

}
