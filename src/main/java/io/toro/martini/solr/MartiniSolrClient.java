/*
 * Abstract SolrJ client that adds an explicit start and close lifecycle, a started flag, and plain
 * and prefixed core names; each instance logs under its concrete class name.
 */
package io.toro.martini.solr;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Solr Client implementation which supports stopping and starting functionality
 *
 */
public abstract class MartiniSolrClient extends SolrClient {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public abstract String getCoreName();
	
	public abstract String getPrefixedCoreName();
	
	public abstract void close() throws SolrException;

	public abstract void start() throws SolrException;
	
	public abstract boolean isStarted();
}
