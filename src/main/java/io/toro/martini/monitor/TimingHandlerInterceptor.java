/*
 * A stateless singleton Spring MVC interceptor that stores a start time on the request in
 * preHandle and reads it back in afterCompletion, so concurrent requests never share timing state.
 */
package io.toro.martini.monitor;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Measures how long a request spends from the first interceptor to the end of its handling and logs it at
 * debug level.
 */
public enum TimingHandlerInterceptor implements HandlerInterceptor {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(TimingHandlerInterceptor.class);
    private static final String START_ATTRIBUTE = TimingHandlerInterceptor.class.getName() + ".START";

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Stores a boxed nanoTime, which only has meaning as a difference taken within this JVM.
        request.setAttribute(START_ATTRIBUTE, System.nanoTime());
        // Never stops the request; it only records the time.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Object start = request.getAttribute(START_ATTRIBUTE);
        // Without a Long start value, for instance when the attribute was never set, nothing is
        // logged.
        if (!(start instanceof Long)) return;

        // Nanoseconds are truncated to whole milliseconds, so 1.9 ms is logged as 1.
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - (Long) start);
        logger.debug("'{} {}' handled by '{}' in {} ms (status {})", request.getMethod(), request.getRequestURI(), handler,
                elapsed, response.getStatus());
    }
}
