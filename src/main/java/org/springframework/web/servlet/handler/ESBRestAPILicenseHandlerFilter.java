/*
 * Interceptor that lets a request reach its handler only while a licence is installed; otherwise
 * it logs the request at debug level and stops dispatch.
 */
package org.springframework.web.servlet.handler;

import io.toro.martini.license.LicenseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Licence check of the REST API (/esbapi/**): without an installed licence the request is stopped before its
 * handler and nothing is written, as LicenseFilter answers.
 */
public class ESBRestAPILicenseHandlerFilter implements HandlerInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(ESBRestAPILicenseHandlerFilter.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (LicenseUtils.getLicense() != null) {
            return true;
        }
        logger.debug("Stopped '{} {}': no licence installed", request.getMethod(), request.getRequestURI());
        // Returning false makes the dispatcher skip the handler and leave the response exactly as
        // it is.
        return false;
    }
}
