/*
 * A licence interceptor that decides only at the skip step. Calls proceed when a licence is
 * installed and are skipped otherwise, with no work before or after.
 */
package io.toro.martini.aspect.interceptor.license.impl;

import org.aspectj.lang.JoinPoint;

/**
 * Guards a request-handling method that returns whether the request may go on: without a licence the method is
 * skipped, so the caller gets false and the request stops.
 */
public final class LicenseCallbackInterceptor extends AbstractLicenseInterceptor {

    @Override
    public boolean skip(JoinPoint joinPoint) {
        // Looks up the licence afresh on every call instead of keeping an earlier answer.
        return !safeGetLicense().isPresent();
    }

    @Override
    public Object before(JoinPoint joinPoint) {
        return null;
    }

    @Override
    public Object after(JoinPoint joinPoint) {
        return null;
    }

    /**
     * Requests are checked independently of each other.
     */
    @Override
    public boolean isAsync() {
        return true;
    }
}
