/*
 * Adds a Strict-Transport-Security header to each response that passes through the filter, but
 * only when the "hsts.filter" system property is true. Every request then continues down the
 * chain. The header values are read from system properties on each request, so the filter keeps no
 * state of its own.
 */
package io.toro.martini.http.security.filter;

import io.toro.martini.aspect.annotation.WebUIFilter;
import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.properties.ToroProperties;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

@WebUIFilter
public class HSTSFilter implements Filter {

	private static final ToroProperties systemProperties = SystemPropertiesProvider.get();

	// Default HSTS max-age of 24 hours (86400 seconds)
	private static final long HSTS_MAX_AGE = 86400;

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		final HttpServletResponse res = (HttpServletResponse) response;

		// HSTS is off by default: when the property is missing, no header is set.
		if (systemProperties.getBoolean("hsts.filter", false)) {
			try {
				final long maxAge = systemProperties.getLong("hsts.max.age", HSTS_MAX_AGE);
				final boolean includeSubDomains = systemProperties.getBoolean("hsts.include.subdomain", true);
				final boolean preload = systemProperties.getBoolean("hsts.preload", false);
				// With the default values this produces "max-age=86400; includeSubDomains;". With
				// preload also true it produces "max-age=86400; includeSubDomains;preload;".
				res.setHeader("Strict-Transport-Security",
						String.format("max-age=%s; %s%s", maxAge, includeSubDomains ? "includeSubDomains;" : "",
								preload ? "preload;" : ""));
			} catch (final NumberFormatException e) {
				// Property set incorrectly. Don't allow HSTS if property
				// is set to some value that can't be parsed as a Long
			}
		}

		// This call sits outside the if, so the request continues whether the header was set,
		// skipped, or abandoned after a parse failure.
		chain.doFilter(request, res);
	}

	@Override
	public void destroy() {
	}
}
