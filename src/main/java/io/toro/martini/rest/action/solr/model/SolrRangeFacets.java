/*
 * Groups read-only copies of SolrJ range facets; the outer class itself is never instantiated.
 * SolrRangeFacet copies a facet's bounds, gap and optional extra counts, and turns its per-range
 * counts into SolrRangeCount values in response order.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * Range facets of a search response.
 */
public final class SolrRangeFacets {

    /**
     * Private, so no instance is ever made; only the nested classes are used.
     */
    private SolrRangeFacets() {
    }

    /**
     * One range facet: its bounds, gap, the before/after/between counts Solr gives when asked
     * (facet.range.other), and the count of each range, keyed by the range's lower bound.
     */
    public static final class SolrRangeFacet {

        private final String name;
        private final Object start;
        private final Object end;
        private final Object gap;
        private final Number before;
        private final Number after;
        private final Number between;
        private final List<SolrRangeCount> counts;

        public SolrRangeFacet(RangeFacet rangeFacet) {
            // Null means the response lacks the requested facet. Failing here states that reason
            // instead of a bare NullPointerException later.
            Objects.requireNonNull(rangeFacet, "rangeFacet is null: the response has no such range facet");
            this.name = rangeFacet.getName();
            this.start = rangeFacet.getStart();
            this.end = rangeFacet.getEnd();
            this.gap = rangeFacet.getGap();
            // These three are copied without defaulting, so a missing value stays null rather than
            // becoming 0.
            this.before = rangeFacet.getBefore();
            this.after = rangeFacet.getAfter();
            this.between = rangeFacet.getBetween();
            List<SolrRangeCount> list = new ArrayList<>();
            // getCounts() is iterated as raw Objects, and each element is cast to
            // RangeFacet.Count. An element of any other type throws ClassCastException.
            for (Object count : rangeFacet.getCounts()) {
                RangeFacet.Count rangeCount = (RangeFacet.Count) count;
                // Only each range's lower bound and count are kept. For example, start 0 with gap
                // 10 gives entries valued 0, 10, 20 and so on.
                list.add(new SolrRangeCount(rangeCount.getValue(), rangeCount.getCount()));
            }
            this.counts = Collections.unmodifiableList(list);
        }

        public String getName() {
            return name;
        }

        public Object getStart() {
            return start;
        }

        public Object getEnd() {
            return end;
        }

        public Object getGap() {
            return gap;
        }

        public Number getBefore() {
            return before;
        }

        public Number getAfter() {
            return after;
        }

        public Number getBetween() {
            return between;
        }

        public List<SolrRangeCount> getCounts() {
            return counts;
        }
    }

    public static final class SolrRangeCount {

        private final String value;
        private final int count;

        public SolrRangeCount(String value, int count) {
            this.value = value;
            this.count = count;
        }

        public String getValue() {
            return value;
        }

        public int getCount() {
            return count;
        }
    }
}
