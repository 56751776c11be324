/*
 * Package feature settings holding a set of Solr core definitions, where null means none. The
 * cores are exposed as a read-only view and looked up by name with a linear scan that takes the
 * first match; equality and hashing depend only on the set.
 */
package io.toro.martini.solr;

import io.toro.martini.ipackage.FeatureConfig;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class SolrFeatureConfig implements FeatureConfig{

	private final Set<SolrCore> solrCores;

	public SolrFeatureConfig(final Set<SolrCore> solrCores) {
		// The caller's set is kept by reference, not copied.
		this.solrCores = solrCores == null ? Collections.emptySet() : solrCores;
	}
	
	public Set<SolrCore> getSolrCores() {
		return Collections.unmodifiableSet(solrCores);
	}
	
	public Optional<SolrCore> getSolrCore(final String coreName) {
		return solrCores.stream().filter(solrCore -> solrCore.getName().equals(coreName)).findFirst();
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(solrCores);
	}

	@Override
	public boolean equals(final Object obj) {
		
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SolrFeatureConfig other = (SolrFeatureConfig) obj;
		
		return Objects.equals(solrCores, other.solrCores);
	}

}
