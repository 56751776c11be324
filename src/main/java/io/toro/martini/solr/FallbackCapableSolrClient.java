/*
 * Pairs a main Solr client with a fallback for the same core, checked at construction. The
 * fallback is started only when the main start fails. Requests go to the fallback only when the
 * main request throws and the fallback is running. Closing always tries both clients and reports
 * which ones failed, and the name getters delegate to the main client.
 */
package io.toro.martini.solr;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.NamedList;

final class FallbackCapableSolrClient extends MartiniSolrClient {

	private static final long serialVersionUID = 8680609062927286969L;
	private final MartiniSolrClient original;
	private final MartiniSolrClient fallback;
	
	FallbackCapableSolrClient(final MartiniSolrClient real, final MartiniSolrClient fallBack) {
		// Mismatched core names throw IllegalArgumentException from Preconditions.
		Preconditions.checkArgument(real.getCoreName().equals(fallBack.getCoreName()), "Main Martini Solr Client [" + real.getCoreName() +"] core name is not equal to fall back Solr Client [" + fallBack.getCoreName() +"] core name");
		this.original = real;
		this.fallback = fallBack;
	}
	
	@Override
	public String getCoreName() {
		return original.getCoreName();
	}

	@Override
	public String getPrefixedCoreName() {
		return original.getPrefixedCoreName();
	}

	@Override
	public synchronized void close() throws SolrException {
		Exception mainException = null;
		Exception fallBackException = null;
		
		try {
			original.close();
		} catch(final Exception e) {
			logger.error("There was a problem in closing Main Solr Client for core name '{}'", original.getCoreName(), e);
			mainException = e;
		}
		
		try {
			fallback.close();
		} catch(final Exception e) {
			logger.error("There was a problem in closing Fallback Solr Client for core name'{}'", fallback.getCoreName(), e);
			fallBackException = e;
		}
		
		// When both close cleanly nothing is reported; otherwise one SolrException names the
		// failed side, e.g. both failing gives "Main Solr Client and Fallback Solr Client failed
		// to stop".
		if(mainException == null && fallBackException == null) {
			return;
		}
		
		final StringBuilder sb = new StringBuilder();
		if(mainException != null) {
			sb.append("Main Solr Client ");
		}

		if(mainException != null && fallBackException != null) {
			sb.append("and ");
		}
		
		if(fallBackException != null) {
			sb.append("Fallback Solr Client ");
		}
		sb.append("failed to stop");
		throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, sb.toString());
	}

	@Override
	public synchronized void start() throws SolrException {
		Exception mainException = null;
		Exception fallBackException = null;
		
		try {
			original.start();
		} catch(final Exception e) {
			logger.error("There was a problem starting main solr client [" + original.getPrefixedCoreName() + "]. Skipping", e);
			mainException = e;
		}
		
		// When the main client starts, the fallback stays unstarted, which also keeps request from
		// ever redirecting to it.
		if(mainException != null) {
			try {
				fallback.start();
			} catch(final Exception e) {
				logger.error("There was a problem starting fallback solr client [" + original.getPrefixedCoreName() + "]. Skipping", e);
				fallBackException = e;
			}
		}
		
		// Start throws only when both clients fail; a single failure is logged and the call still
		// returns normally.
		if(mainException != null && fallBackException != null) {
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Main and Fallback exception failed to start");
		}
	}

	@Override
	public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
		try {
			// Any exception from the main client, not just I/O errors, sends the same request to
			// a started fallback; with the fallback not started, the main client's failure stands.
			// A fallback failure propagates to the caller.
			return original.request(request, collection);
		} catch (final Exception e) {
			if (!fallback.isStarted()) {
				// Rethrowing the caught Exception compiles because the try body can only throw
				// SolrServerException, IOException or unchecked exceptions.
				throw e;
			}
			return fallback.request(request, collection);
		}
	}

	@Override
	public boolean isStarted() {
		// True when either side is running, so a started fallback alone counts as started.
		return original.isStarted() || fallback.isStarted();
	}
	
	

}
