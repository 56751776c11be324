/*
 * Looks up a range facet by field name in a list taken from a Solr response.
 */
package io.toro.martini.solr.util;

import java.util.List;

import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * Helpers for reading Solr responses.
 */
public final class SolrUtils {

    private SolrUtils() {
    }

    /**
     * The range facet of the given field, or null when the response has none for it.
     */
    public static RangeFacet findRangeFacet(List<RangeFacet> rangeFacets, String name) {
        // A response without range facets can give a null list, which is handled like an empty
        // one; otherwise the first match wins.
        if (rangeFacets == null) {
            return null;
        }
        for (RangeFacet rangeFacet : rangeFacets) {
            if (rangeFacet.getName().equals(name)) {
                return rangeFacet;
            }
        }
        return null;
    }
}
