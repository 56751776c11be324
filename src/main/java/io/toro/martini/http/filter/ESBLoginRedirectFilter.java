/*
 * Servlet filter that ends every request it receives with a redirect to the login path at the
 * server root and carries over any query string. The chain is never continued, so nothing mapped
 * behind this filter runs.
 */
package io.toro.martini.http.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to {@code /esb/login} of a package's web app: redirects to the runtime's own login page,
 * {@code /esb/login} of the server, keeping the query string.
 */
public class ESBLoginRedirectFilter implements Filter {

    static final String LOGIN_PATH = "/esb/login";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The casts assume an HTTP request. A query of "a=1&b=2" gives "/esb/login?a=1&b=2", and
        // no query gives "/esb/login". The leading slash makes the redirect relative to the server
        // root, not to the web app.
        String query = ((HttpServletRequest) request).getQueryString();
        ((HttpServletResponse) response).sendRedirect(query == null ? LOGIN_PATH : LOGIN_PATH + "?" + query);
    }

    @Override
    public void destroy() {
    }
}
