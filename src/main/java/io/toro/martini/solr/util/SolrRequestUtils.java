/*
 * Copies servlet request parameters, with every value kept, into a mutable Solr parameter set.
 */
package io.toro.martini.solr.util;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;

/**
 * Turns HTTP requests into Solr parameters.
 */
public final class SolrRequestUtils {

    private SolrRequestUtils() {
    }

    /**
     * Every request parameter, with all its values, becomes a Solr parameter of the same name.
     */
    public static SolrParams parse(HttpServletRequest request) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            // add appends rather than replaces, so a repeated query parameter such as fq=a&fq=b
            // gives both values under one name.
            params.add(parameter.getKey(), parameter.getValue());
        }
        return params;
    }
}
