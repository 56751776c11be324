/*
 * Makes a package-specific Solr client factory from a Martini package.
 */
package io.toro.martini.solr;

import io.toro.martini.ipackage.MartiniPackage;

public interface SolrClientFactoryProducer {

	SolrClientFactory createFactory(MartiniPackage martiniPackage);

}
