/*
 * Lets any request switch the UI locale with a `lang` parameter. A parseable value is stored in
 * the session for both JSTL formatting and Spring's `SessionLocaleResolver`, and is also set on
 * the response. The chain then continues, and an `IOException` whose message is exactly the
 * broken-pipe text is swallowed.
 */
package io.toro.martini.http.filter;

import io.toro.martini.aspect.annotation.WebUIFilter;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.jstl.core.Config;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.util.WebUtils;

@WebUIFilter
public class LocaleFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        String lang = request.getParameter("lang");
        HttpServletRequest req = (HttpServletRequest)request;
        // `hasLength` is false for a missing or empty parameter, so such requests never create a
        // session here.
        if (StringUtils.hasLength(lang)) {
            Locale l = StringUtils.parseLocaleString(lang);
            if (l != null) {
                // `getSession(true)` creates a session when none exists, so a `lang` parameter
                // alone is enough to start one.
                Config.set(req.getSession(true), Config.FMT_LOCALE, l);
                WebUtils.setSessionAttribute(req, SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, l);
                response.setLocale(l);
            }
        }

        // Only that one exact message is swallowed; every other `IOException` is rethrown
        // unchanged.
        try {
            chain.doFilter(request, response);
        } catch (IOException ex) {
            // workaround thrown when user stops page load
            if (!"java.io.IOException: Broken pipe".equals(ex.getMessage())) throw ex;
        }
    }

    @Override
    public void destroy() {

    }
}
