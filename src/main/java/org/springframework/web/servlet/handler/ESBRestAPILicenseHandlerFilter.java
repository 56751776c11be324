package org.springframework.web.servlet.handler;

import com.toro.licensing.License;

import io.toro.martini.license.LicenseUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Licence rule of the REST API (/esbapi/**): a free licence does not cover it, so such requests are refused with
 * 403 before their handler. Without any licence the request never gets here: LicenseFilter has already stopped it.
 */
public class ESBRestAPILicenseHandlerFilter implements HandlerInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(ESBRestAPILicenseHandlerFilter.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        License license = LicenseUtils.getLicense();
        if (license == null || !license.isFree()) {
            return true;
        }
        logger.debug("Refused '{} {}': the installed licence does not cover the REST API", request.getMethod(),
                request.getRequestURI());
        response.setStatus(HttpStatus.FORBIDDEN.value());
        return false;
    }
}
