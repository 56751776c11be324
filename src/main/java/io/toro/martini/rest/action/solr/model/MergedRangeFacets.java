/*
 * Builds one row per range lower bound, from each search's range counts, with a count for every
 * search that takes part. A first pass groups the counts by range value and records which searches
 * took part. A second pass fills each row in search order, putting 0 where a search lacks that
 * range.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.RangeFacet;

/**
 * The range facet of one field over every search of a batch, merged by range: per range (in the
 * order the ranges first appear), the count of each batch search. A search that has no count for
 * a range (Solr leaves out ranges under facet.mincount) gets 0 there; a search whose response has
 * no such range facet (null) takes no part.
 */
public final class MergedRangeFacets {

    private final List<MergedRangeCount> counts;

    public MergedRangeFacets(Map<String, List<RangeFacet.Count>> rangeCounts) {
        // The searches in the input map's iteration order. This order becomes the key order of
        // every row.
        List<String> searches = new ArrayList<>();
        // Maps each range value to its counts by search. The LinkedHashMap keeps the order in
        // which each range is first seen across all searches.
        Map<String, Map<String, Integer>> byRange = new LinkedHashMap<>();
        for (Map.Entry<String, List<RangeFacet.Count>> entry : rangeCounts.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            searches.add(entry.getKey());
            for (RangeFacet.Count count : entry.getValue()) {
                // If one search lists the same range value twice, the later count replaces the
                // earlier one.
                byRange.computeIfAbsent(count.getValue(), value -> new LinkedHashMap<>()).put(entry.getKey(), count.getCount());
            }
        }
        List<MergedRangeCount> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> range : byRange.entrySet()) {
            Map<String, Integer> searchCounts = new LinkedHashMap<>();
            for (String search : searches) {
                // For example, if books has ranges 0 and 10 but music has only 10, the row for 0
                // becomes {books=n, music=0}.
                searchCounts.put(search, range.getValue().getOrDefault(search, 0));
            }
            list.add(new MergedRangeCount(range.getKey(), searchCounts));
        }
        this.counts = Collections.unmodifiableList(list);
    }

    public List<MergedRangeCount> getCounts() {
        return counts;
    }

    public static final class MergedRangeCount {

        private final String value;
        private final Map<String, Integer> counts;

        /**
         * The map is wrapped as read-only, not copied. The only shown caller builds a new map for
         * each row and keeps no other reference to it.
         */
        MergedRangeCount(String value, Map<String, Integer> counts) {
            this.value = value;
            this.counts = Collections.unmodifiableMap(counts);
        }

        /** Lower bound of the range. */
        public String getValue() {
            return value;
        }

        /** Count of each batch search, keyed by the search's name. */
        public Map<String, Integer> getCounts() {
            return counts;
        }
    }
}
