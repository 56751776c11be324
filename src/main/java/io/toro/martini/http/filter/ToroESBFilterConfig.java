/*
 * A `FilterConfig` built from a fixed name, servlet context and parameter map, used to initialise
 * filters outside the container's own configuration. A null map leaves an empty one, so
 * `getInitParameter` returns null and the name enumeration is empty.
 */
package io.toro.martini.http.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

public class ToroESBFilterConfig implements FilterConfig {
    private String filterName;
    private ServletContext sc;
    private Map<String, String> initParameters = new HashMap<>();

    public ToroESBFilterConfig(String filterName, ServletContext sc, Map<String, String> initParameters) {
        this.filterName = filterName;
        this.sc = sc;
        if (initParameters != null) {
            // The caller's map is kept as is, so later changes to it are visible through this
            // config.
            this.initParameters = initParameters;
        }
    }

    public String getFilterName() {
        return this.filterName;
    }

    public ServletContext getServletContext() {
        return this.sc;
    }

    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    public Enumeration<String> getInitParameterNames() {
        return Collections.enumeration(this.initParameters.keySet());
    }
}
