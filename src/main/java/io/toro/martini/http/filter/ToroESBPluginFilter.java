/*
 * The root filter that holds named child filters in insertion order. Its `init` publishes the
 * instance on the servlet context under `TORO-ESB-FILTER`, which is where the trigger factory
 * finds it to add and remove children. On each request, the current children run in order ahead of
 * the rest of the container chain. `destroy` destroys every remaining child and clears the map.
 */
package io.toro.martini.http.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ToroESBPluginFilter implements Filter {
    /**
     * Insertion order is the run order. A put with an existing key replaces the filter without
     * moving it, and the synchronized wrapper serialises adds and removes.
     */
    private final Map<String, Filter> filters = Collections.synchronizedMap(new LinkedHashMap<>());


    void addFilter(String key, Filter filter) {
        this.filters.put(key, filter);
    }

    void removeFilter(String key) {
        this.filters.remove(key);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext sc = filterConfig.getServletContext();
        // This key must match the one the trigger factory reads; a second `init` overwrites the
        // attribute with the newer instance.
        sc.setAttribute("TORO-ESB-FILTER", this);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // With no children, the request goes straight to the container chain without building a
        // `ToroESBFilterChain`.
        if (!this.filters.isEmpty()) {
            // The request walks a copy of the children taken as it arrives, whatever is added or removed meanwhile.
            ToroESBFilterChain filterChain = new ToroESBFilterChain(new ArrayList<>(this.filters.values()), chain);
            filterChain.doFilter(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // Children are destroyed in insertion order, and the map is cleared afterwards.
        for (Filter f : this.filters.values()) {
            f.destroy();
        }
        this.filters.clear();
    }
}
