/*
 * Splits the parameters of one HTTP request into those shared by all searches and those belonging
 * to each named search. The constructor does all the work in one pass over the parameter map; the
 * two getters only return its results.
 */
package io.toro.martini.rest.action.solr.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * The searches of one batch request. A parameter named {@code batch.<search>.<param>} gives
 * {@code <param>} to the search named {@code <search>} (the name has no dot); every other parameter
 * is common to all searches. E.g. {@code ?q=*:*&batch.books.fq=cat:book&batch.music.fq=cat:music}
 * runs two searches, "books" and "music".
 */
public final class BatchSearchRequest {

    /** Prefix of the parameters that belong to one search of the batch. */
    public static final String BATCH_PARAM_PREFIX = "batch.";

    private final SolrParams commonSolrParams;
    /**
     * Keeps the order in which search names first appear in the parameter map, and is read-only.
     */
    private final Map<String, SolrParams> solrParams;

    public BatchSearchRequest(HttpServletRequest request) {
        ModifiableSolrParams common = new ModifiableSolrParams();
        Map<String, ModifiableSolrParams> searches = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            // Looks for the dot that ends the search name. If the name is shorter than the prefix,
            // indexOf returns -1 and the test below fails.
            int dot = name.indexOf('.', BATCH_PARAM_PREFIX.length());
            // The dot must leave both a non-empty search name and a non-empty parameter name. So
            // batch..fq and batch.books. stay common parameters, while batch.a.b.c gives search a
            // the parameter b.c.
            if (name.startsWith(BATCH_PARAM_PREFIX) && dot > BATCH_PARAM_PREFIX.length() && dot < name.length() - 1) {
                String search = name.substring(BATCH_PARAM_PREFIX.length(), dot);
                // All values of the parameter are added; repeated parameters for the same search
                // accumulate.
                searches.computeIfAbsent(search, s -> new ModifiableSolrParams())
                        .add(name.substring(dot + 1), parameter.getValue());
            } else {
                common.add(name, parameter.getValue());
            }
        }
        this.commonSolrParams = common;
        // Copied into a new map whose values have the SolrParams type, then wrapped so that
        // callers cannot add or remove searches.
        this.solrParams = Collections.unmodifiableMap(new LinkedHashMap<String, SolrParams>(searches));
    }

    /** Parameters every search of the batch gets. */
    public SolrParams getCommonSolrParams() {
        return commonSolrParams;
    }

    /** Each search's own parameters, keyed by search name. */
    public Map<String, SolrParams> getSolrParams() {
        return solrParams;
    }
}
