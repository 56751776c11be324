package io.toro.martini.http.filter;

import com.toro.licensing.LicenseManager;

import io.toro.martini.aspect.annotation.ToroInterceptor;
import io.toro.martini.aspect.interceptor.license.impl.LicenseCallbackInterceptor;
import io.toro.martini.util.ApplicationLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class LicenseFilter implements Filter {
    protected final ApplicationLogger logger = new ApplicationLogger(getClass());
    /**
     * Static, so every instance shares one LicenseManager, fetched by whichever init runs first.
     */
    private static LicenseManager manager;

    /**
     * Default constructor.
     */
    public LicenseFilter() {
    }

    /**
     * {@inheritDoc}
     * @see Filter#init(FilterConfig)
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
        if (manager == null) {
            // Ensures that no one before me started a License Manager instance
            manager = LicenseManager.getInstance();
        }
    }

    /**
     * {@inheritDoc}
     * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    @Override
    public final void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain filterChain) throws IOException, ServletException {
        // If we don't have a valid license, stop the process
        if (this.doInternalFilter(req, res)) {
            // When doInternalFilter returns false, the chain ends here and this filter writes
            // nothing to the response.
            filterChain.doFilter(req, res);
        }
    }

    /**
     * {@inheritDoc}
     * @see Filter#destroy()
     */
    @Override
    public void destroy() {

    }

    /**
     * The body itself always returns true; its result is read only after the bound
     * LicenseCallbackInterceptor.
     */
    @ToroInterceptor(interceptor = LicenseCallbackInterceptor.class)
    private final boolean doInternalFilter(final ServletRequest req, final ServletResponse res) {
        return true;
    }
}
