/*
 * Looks up Solr core definitions by name, or lists all of them.
 */
package io.toro.martini.solr;

import java.util.Collection;
import java.util.Optional;

public interface SolrCoreProvider {

	Optional<SolrCore> findByName(String name);

	Collection<SolrCore> findAll();

}
