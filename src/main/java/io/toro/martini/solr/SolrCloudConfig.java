/*
 * Settings for reaching a SolrCloud cluster, collected on the chained, mutable Builder and fixed
 * into final fields by build. Validation happens in two places: build rejects a builder with
 * neither URLs nor hosts, and the constructor then requires at least one Solr URL and normalizes
 * the URLs as it stores them. Every other setting passes through unchecked and is read back
 * through getters.
 */
package io.toro.martini.solr;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.impl.ClusterStateProvider;
import org.apache.solr.client.solrj.impl.LBHttpSolrClient;
import org.apache.solr.common.util.URLUtil;

public class SolrCloudConfig {

	private final Set<String> solrUrls;
	private final Set<String> zkHosts;
	private final HttpClient httpClient;
	private final String zkChroot;
	private final LBHttpSolrClient loadBalancedSolrClient;
	private final LBHttpSolrClient.Builder lbClientBuilder;
	private final boolean shardLeadersOnly;
	private final boolean directUpdatesToLeadersOnly;
	private final ClusterStateProvider stateProvider;
	private final SolrCredential credential;
	private final long connectionTimeoutMs;
	
	private SolrCloudConfig(Builder builder) {
		Preconditions.checkArgument(builder.solrUrls != null && !builder.solrUrls.isEmpty(), "solrUrl is empty");
		this.solrUrls = builder.solrUrls.stream().map(URLUtil::removeScheme).collect(Collectors.toSet());
		this.zkHosts = builder.zkHosts;
		this.httpClient = builder.httpClient;
		this.zkChroot = builder.zkChroot;
		this.loadBalancedSolrClient = builder.loadBalancedSolrClient;
		this.lbClientBuilder = builder.lbClientBuilder;
		this.shardLeadersOnly = builder.shardLeadersOnly;
		this.directUpdatesToLeadersOnly = builder.directUpdatesToLeadersOnly;
		this.stateProvider = builder.stateProvider;
		this.credential = builder.credential;
		this.connectionTimeoutMs = builder.connectionTimeoutMs;
	}

	/**
	 * Returns the scheme-stripped set built in the constructor.
	 */
	public Set<String> getSolrUrls() {
		return solrUrls;
	}
	
	/**
	 * Returns the builder's own host set, because the constructor keeps that reference.
	 */
	public Set<String> getZkHosts() {
		return zkHosts;
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	public String getZkChroot() {
		return zkChroot;
	}
	
	public LBHttpSolrClient getLoadBalancedSolrClient() {
		return loadBalancedSolrClient;
	}

	public LBHttpSolrClient.Builder getLbClientBuilder() {
		return lbClientBuilder;
	}

	public boolean isShardLeadersOnly() {
		return shardLeadersOnly;
	}

	public boolean isDirectUpdatesToLeadersOnly() {
		return directUpdatesToLeadersOnly;
	}

	public ClusterStateProvider getStateProvider() {
		return stateProvider;
	}
	
	public SolrCredential getCredential() {
		return credential;
	}

	public long getConnectionTimeoutMs() {
		return connectionTimeoutMs;
	}
	
	/**
	 * Every setter returns this, so calls chain, e.g. new
	 * Builder().addSolrUrl(u).connectionTimeoutMs(1000).build().
	 */
	public static final class Builder {
		private final Set<String> solrUrls;
		private final Set<String> zkHosts;
		private HttpClient httpClient;
		private String zkChroot;
		private LBHttpSolrClient loadBalancedSolrClient;
		private LBHttpSolrClient.Builder lbClientBuilder;
		/**
		 * Both leader-routing flags default to false, and unset object settings default to null.
		 */
		private boolean shardLeadersOnly;
		private boolean directUpdatesToLeadersOnly;
		private ClusterStateProvider stateProvider;
		private SolrCredential credential;
		/**
		 * Defaults to 5000 ms, i.e. five seconds, unless connectionTimeoutMs is called.
		 */
		private long connectionTimeoutMs = 5000L;

		public Builder() {
			this.solrUrls = new HashSet<>();
			this.zkHosts = new HashSet<>();
		}
		
		public Builder addSolrUrl(final String solrUrl) {
			this.solrUrls.add(solrUrl);
			return this;
		}
		
		/**
		 * Adds to the existing set rather than replacing it, so repeated calls accumulate and
		 * duplicate URLs collapse.
		 */
		public Builder solrUrl(final Set<String> solrUrl) {
			this.solrUrls.addAll(solrUrl);
			return this;
		}
		
		public Builder addZkHosts(final String zkHosts) {
			this.zkHosts.add(zkHosts);
			return this;
		}
		
		/**
		 * Like solrUrl, this merges into the existing host set instead of replacing it.
		 */
		public Builder zkHosts(final Set<String> zkHosts) {
			this.zkHosts.addAll(zkHosts);
			return this;
		}
		
		/**
		 * Stored as the default credential and read back through getCredential.
		 */
		public Builder defaultCredential(final SolrCredential credential) {
			this.credential = credential;
			return this;
		}
		
		public Builder httpClient(final HttpClient httpClient) {
			this.httpClient = httpClient;
			return this;
		}
		
		public Builder zkChroot(final String zkChroot) {
			this.zkChroot = zkChroot;
			return this;
		}
		
		public Builder loadBalancedSolrClient(final LBHttpSolrClient loadBalancedSolrClient) {
			this.loadBalancedSolrClient = loadBalancedSolrClient;
			return this;
		}

		public Builder lbClientBuilder(final LBHttpSolrClient.Builder lbClientBuilder) {
			this.lbClientBuilder = lbClientBuilder;
			return this;
		}

		public Builder shardLeadersOnly(boolean shardLeadersOnly) {
			this.shardLeadersOnly = shardLeadersOnly;
			return this;
		}

		public Builder directUpdatesToLeadersOnly(boolean directUpdatesToLeadersOnly) {
			this.directUpdatesToLeadersOnly = directUpdatesToLeadersOnly;
			return this;
		}

		public Builder stateProvider(ClusterStateProvider stateProvider) {
			this.stateProvider = stateProvider;
			return this;
		}

		public Builder connectionTimeoutMs(long connectionTimeoutMs) {
			// Stored as given; no range is enforced, so zero or negative values pass through.
			this.connectionTimeoutMs = connectionTimeoutMs;
			return this;
		}

		public SolrCloudConfig build() {
			// Rejects only the case where both sets are empty; with hosts but no URLs, the
			// constructor still throws IllegalArgumentException.
			if(zkHosts.isEmpty() && solrUrls.isEmpty()) {
				throw new IllegalArgumentException("Both zkHosts and solrUrl cannot be null.");
			}
			
			return new SolrCloudConfig(this);
		}
	}

	@Override
	public String toString() {
		// Lists every setting except the connection timeout; the credential and the clients appear
		// through their own toString.
		return "SolrCloudConfig [solrUrls=" + solrUrls + ", zkHosts=" + zkHosts + ", httpClient=" + httpClient + ", zkChroot=" + zkChroot + ", loadBalancedSolrClient=" + loadBalancedSolrClient + ", lbClientBuilder=" + lbClientBuilder + ", shardLeadersOnly=" + shardLeadersOnly + ", directUpdatesToLeadersOnly=" + directUpdatesToLeadersOnly + ", stateProvider=" + stateProvider + ", credential=" + credential + "]";
	}

	
}
