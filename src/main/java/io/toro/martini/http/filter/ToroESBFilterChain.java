/*
 * Runs a fixed collection of filters one after another, then hands the request to the enclosing
 * chain. Each filter receives this same object as its chain, so calling `doFilter` on it advances
 * `index` to the next filter. The index is never reset, so an instance serves exactly one pass of
 * one request.
 */
package io.toro.martini.http.filter;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ToroESBFilterChain implements FilterChain {
    private Collection<Filter> filters;
    private FilterChain parentChain;
    private int index = 0;

    public ToroESBFilterChain(Collection<Filter> filters, FilterChain parentChain) {
        this.filters = filters;
        this.parentChain = parentChain;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        if (index < filters.size()) {
            // The order of the collection decides the run order. The collection is converted to an
            // array on every step and indexed by position.
            Filter nextFilter = filters.toArray(new Filter[]{})[index++];
            nextFilter.doFilter(request, response, this);
        } else {
            this.parentChain.doFilter(request, response);
        }
    }
}
