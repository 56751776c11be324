/*
 * Copies SolrJ field facets into read-only lists, one SolrFacetField per facet field, each holding
 * its value name and count pairs in response order. At each level a null list from SolrJ becomes
 * an empty list, so callers need no null checks.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.solr.client.solrj.response.FacetField;

/**
 * Field facets of a search response: per field, its values with their document counts.
 */
public final class SolrFacetFields {

    private final List<SolrFacetField> facetFields;

    /**
     * A response without field facets (null) gives an empty list.
     */
    public SolrFacetFields(List<FacetField> facetFields) {
        List<SolrFacetField> fields = new ArrayList<>();
        if (facetFields != null) {
            // A null element in the list fails in SolrFacetField's requireNonNull.
            for (FacetField facetField : facetFields) {
                fields.add(new SolrFacetField(facetField));
            }
        }
        this.facetFields = Collections.unmodifiableList(fields);
    }

    public List<SolrFacetField> getFacetFields() {
        return facetFields;
    }

    public static final class SolrFacetField {

        private final String name;
        private final List<SolrCount> values;

        public SolrFacetField(FacetField facetField) {
            // Fails here with a message, rather than later with a bare NullPointerException on the
            // first getter.
            Objects.requireNonNull(facetField, "facetField is null");
            this.name = facetField.getName();
            List<SolrCount> counts = new ArrayList<>();
            // A facet field without values gives an empty list, not null.
            if (facetField.getValues() != null) {
                for (FacetField.Count count : facetField.getValues()) {
                    // Name and count are read once here, so later changes to the SolrJ object do
                    // not show in this copy.
                    counts.add(new SolrCount(count.getName(), count.getCount()));
                }
            }
            this.values = Collections.unmodifiableList(counts);
        }

        public String getName() {
            return name;
        }

        public List<SolrCount> getValues() {
            return values;
        }

        /**
         * One facet value and the number of documents that have it.
         */
        public static final class SolrCount {

            private final String name;
            private final long count;

            public SolrCount(String name, long count) {
                this.name = name;
                this.count = count;
            }

            public String getName() {
                return name;
            }

            public long getCount() {
                return count;
            }
        }
    }
}
