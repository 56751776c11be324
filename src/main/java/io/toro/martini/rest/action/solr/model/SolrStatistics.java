/*
 * Wraps a response's per-field statistics map as a read-only view, and gives an empty map for
 * null.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.Collections;
import java.util.Map;

import org.apache.solr.client.solrj.response.FieldStatsInfo;

/**
 * Field statistics of a search response, keyed by stats field.
 */
public final class SolrStatistics {

    private final Map<String, FieldStatsInfo> statistics;

    /**
     * A response without statistics (null) gives an empty map.
     */
    public SolrStatistics(Map<String, FieldStatsInfo> statistics) {
        // The map is wrapped, not copied, so later changes to the given map show through this
        // view.
        this.statistics = statistics == null ? Collections.emptyMap() : Collections.unmodifiableMap(statistics);
    }

    public Map<String, FieldStatsInfo> getStatistics() {
        return statistics;
    }
}
