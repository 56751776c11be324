/*
 * Base for client factories that resolve a core's configuration by name through the provider and
 * hand the found SolrCore to the subclass to build the client.
 */
package io.toro.martini.solr;

import java.util.Objects;

import org.apache.solr.common.SolrException;

abstract class AbstractSolrClientFactory implements SolrClientFactory {

	private final SolrCoreProvider coreProvider;
	protected String coreNamePrefix;

	protected AbstractSolrClientFactory(final SolrCoreProvider coreProvider) {
		this.coreProvider = Objects.requireNonNull(coreProvider, "coreProvider is null");
	}
	
	void setCoreNamePrefix(final String coreNamePrefix) {
		this.coreNamePrefix = coreNamePrefix;
	}
	
	@Override
	public final MartiniSolrClient createSolrClient(final String coreName) {
		// An unknown core name throws SolrException with NOT_FOUND before the subclass is reached.
		return createSolrClientInternal(coreProvider.findByName(coreName).orElseThrow(() -> {
			return new SolrException(SolrException.ErrorCode.NOT_FOUND, "Solr Configuration for solr core [" + coreName +"] in Martini Package XML");
		}));
	}

	public abstract MartiniSolrClient createSolrClientInternal(SolrCore core);
	
	/**
	 * Subclasses holding shared resources override this.
	 */
	@Override
	public void close() {
		//Do nothing by default
	}
	
	
}
