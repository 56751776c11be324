/*
 * Serves JSON responses as `text/plain` to clients whose User-Agent matches one of the configured
 * patterns. `init` reads the patterns from the newline-separated `userAgents` init parameter.
 * `doFilter` tests the request's header against them in order and, on the first match, hands the
 * rest of the chain a wrapped response. The wrapper rewrites any JSON content type, whether it is
 * set through `setContentType`, `setHeader` or `addHeader`, and keeps parameters such as charset.
 * Requests that don't match get the original response.
 */
package io.toro.martini.http.filter;

import io.toro.martini.util.ApplicationLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JsonContentTypeRenamingFilter implements Filter {
    //User-Agent patterns; '*' alone matches any agent, a leading or trailing
    //'*' matches by suffix, prefix or substring, anything else must match exactly
    private List<String> userAgents = new ArrayList<>();
    /**
     * Shared by all instances of the filter.
     */
    private static ApplicationLogger logger = new ApplicationLogger(JsonContentTypeRenamingFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // The `userAgents` parameter must be set; a null value would make the `split` below throw.
        String userAgents = filterConfig.getInitParameter("userAgents");
        // Only `\n` separates entries. A trailing `\r` is dropped by `trim`, and blank lines are
        // skipped. Example: `"*\n  Mozilla*  \n\n"` gives the patterns `*` and `Mozilla*`.
        String[] agents = userAgents.split("\n");
        for (String agent : agents) {
            if (agent != null) {
                agent = agent.trim();
                if (!agent.isEmpty()) {
                    this.userAgents.add(agent.trim());
                }
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        ServletResponse filteredResponse = response;

        //Check the User-Agent to see if its listed in the userAgents array
        //if yes, set filteredResponse to ContentTypeOverwritingResponse
        String browserAgent = ((HttpServletRequest) request).getHeader("user-agent");
        logger.debugIfEnabled("User-Agent: " + browserAgent);
        // Without a User-Agent header no rewriting happens, even when `*` is configured.
        if (browserAgent != null) {
            for (String userAgent : userAgents) {
                // This check must come first. A lone `*` also starts and ends with `*`, and the
                // substring call in the next branch would then ask for the range from 1 to 0 and
                // throw.
                if ("*".equals(userAgent)) {
                    filteredResponse = new ContentTypeOverwritingResponse((HttpServletResponse) response);
                    break;
                } else if (userAgent.startsWith("*") && userAgent.endsWith("*") &&
                        browserAgent.contains(userAgent.substring(1, userAgent.length() - 1))) {
                    filteredResponse = new ContentTypeOverwritingResponse((HttpServletResponse) response);
                    break;
                } else if (userAgent.startsWith("*") &&
                        browserAgent.endsWith(userAgent.substring(1))) {
                    filteredResponse = new ContentTypeOverwritingResponse((HttpServletResponse) response);
                    break;
                } else if (userAgent.endsWith("*") &&
                        browserAgent.startsWith(userAgent.substring(0, userAgent.length() - 1))) {
                    filteredResponse = new ContentTypeOverwritingResponse((HttpServletResponse) response);
                    break;
                } else if (browserAgent.equals(userAgent)) {
                    filteredResponse = new ContentTypeOverwritingResponse((HttpServletResponse) response);
                    break;
                }
            }
        }
        // The chain always continues, with either the wrapped response or the original one.
        chain.doFilter(request, filteredResponse);
    }

    @Override
    public void destroy() {

    }

    /**
     * An inner (non-static) class, created fresh for each matching request.
     */
    class ContentTypeOverwritingResponse extends HttpServletResponseWrapper {
        public ContentTypeOverwritingResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public void setContentType(String type) {
            // The prefix test ignores case and also catches subtypes such as
            // `application/json-patch+json`. Example: `Application/JSON; charset=UTF-8` has `;` at
            // index 16, so the result is `text/plain; charset=UTF-8`.
            if (type != null && type.toLowerCase().startsWith("application/json")) {
                int index = type.indexOf(';');
                // With no `;`, the whole type becomes bare `text/plain` and anything after the
                // prefix is dropped.
                if (index > 0 && type.length() > index) {
                    super.setContentType("text/plain" + type.substring(index));
                } else {
                    super.setContentType("text/plain");
                }
            } else {
                super.setContentType(type);
            }
        }

        @Override
        public void setHeader(String name, String value) {
            // Routing Content-Type through `setContentType` means header-based writes are
            // rewritten too; a null name skips straight to the wrapped response.
            if (name != null && "content-type".equalsIgnoreCase(name)) {
                setContentType(value);
            } else {
                super.setHeader(name, value);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            // Adding a Content-Type header replaces the content type rather than appending a
            // second value.
            if (name != null && "content-type".equalsIgnoreCase(name)) {
                setContentType(value);
            } else {
                super.addHeader(name, value);
            }
        }
    }
}
