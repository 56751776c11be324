/*
 * Copies SolrJ pivot facets into a read-only tree. There is one SolrFacetPivot per requested
 * pivot, each holding SolrPivot nodes whose children are the values of the next field.
 * SolrPivot.of converts both the top level and every nested level, recursing through the SolrPivot
 * constructor, and turns a null list into an empty one.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.common.util.NamedList;

/**
 * Pivot facets of a search response, one entry per requested pivot (e.g. "cat,inStock").
 */
public final class SolrFacetPivots {

    private final List<SolrFacetPivot> pivots;

    /**
     * A response without pivots (null) gives an empty list.
     */
    public SolrFacetPivots(NamedList<List<PivotField>> facetPivots) {
        List<SolrFacetPivot> list = new ArrayList<>();
        if (facetPivots != null) {
            // The NamedList is iterated as entries in response order. A repeated pivot name gives
            // a separate entry each time.
            for (Map.Entry<String, List<PivotField>> entry : facetPivots) {
                list.add(new SolrFacetPivot(entry.getKey(), entry.getValue()));
            }
        }
        this.pivots = Collections.unmodifiableList(list);
    }

    public List<SolrFacetPivot> getPivots() {
        return pivots;
    }

    public static final class SolrFacetPivot {

        private final String name;
        private final List<SolrPivot> values;

        public SolrFacetPivot(String name, List<PivotField> pivotFields) {
            this.name = name;
            // Uses SolrPivot.of so that the top level and the nested levels share the same null
            // handling.
            this.values = SolrPivot.of(pivotFields);
        }

        public String getName() {
            return name;
        }

        public List<SolrPivot> getValues() {
            return values;
        }
    }

    /**
     * One value of a pivot field, its document count and the pivots nested under it.
     */
    public static final class SolrPivot {

        private final String field;
        private final Object value;
        private final int count;
        private final List<SolrPivot> pivots;

        public SolrPivot(PivotField pivotField) {
            this.field = pivotField.getField();
            this.value = pivotField.getValue();
            this.count = pivotField.getCount();
            // Recursion: each nested PivotField becomes a SolrPivot with its own children. For the
            // pivot cat,inStock the depth is 2, and the last level's null pivot list becomes an
            // empty list.
            this.pivots = of(pivotField.getPivot());
        }

        /**
         * Package-private helper. It returns an unmodifiable list, and an empty one for null
         * input.
         */
        static List<SolrPivot> of(List<PivotField> pivotFields) {
            List<SolrPivot> list = new ArrayList<>();
            if (pivotFields != null) {
                for (PivotField pivotField : pivotFields) {
                    list.add(new SolrPivot(pivotField));
                }
            }
            return Collections.unmodifiableList(list);
        }

        public String getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }

        public int getCount() {
            return count;
        }

        public List<SolrPivot> getPivots() {
            return pivots;
        }
    }
}
