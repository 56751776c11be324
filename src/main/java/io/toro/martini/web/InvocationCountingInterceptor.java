/*
 * Singleton handler interceptor that gives every request passing through it a number from one
 * process-wide counter and traces it.
 */
package io.toro.martini.web;

import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Counts the requests that reach a package handler (services, Groovy request mappings) and logs each, with
 * its number, at trace level.
 */
public enum InvocationCountingInterceptor implements HandlerInterceptor {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(InvocationCountingInterceptor.class);

    /**
     * Shared by all threads; the atomic increment gives each request a distinct number, starting
     * at 1.
     */
    private final AtomicLong invocations = new AtomicLong();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        long count = invocations.incrementAndGet();
        logger.trace("Invocation #{}: '{}'", count, handler);
        // Always lets the request continue, because the interceptor only observes.
        return true;
    }
}
