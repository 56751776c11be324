/*
 * Contract for the hooks an interceptor supplies for each call. PassThrough is nested inside as
 * the neutral implementation, which accepts every call, never skips it, does nothing around it,
 * returns its value unchanged and lets calls on one target run concurrently.
 */
package io.toro.martini.aspect.interceptor;

import org.aspectj.lang.JoinPoint;

/**
 * Intercepts the calls of a method annotated with {@link io.toro.martini.aspect.annotation.ToroInterceptor}.
 * Per call: {@link #support} (false fails the call), {@link #skip} (true returns null without running the
 * method), {@link #before}, the method, {@link #after}, then {@link #postProcessReturnValue} gives the result.
 */
public interface MethodInterceptor {

    /**
     * Whether this interceptor may intercept the join point.
     */
    boolean support(JoinPoint joinPoint);

    /**
     * Whether the call is skipped: the method does not run and the caller gets null (false, 0 for primitives).
     */
    boolean skip(JoinPoint joinPoint) throws Throwable;

    /**
     * Runs only once support and skip have let the call through.
     */
    Object before(JoinPoint joinPoint) throws Throwable;

    /**
     * Runs after the method has returned, before the return value is post-processed.
     */
    Object after(JoinPoint joinPoint) throws Throwable;

    /**
     * The value handed to the caller in place of the method's return value.
     */
    Object postProcessReturnValue(JoinPoint joinPoint, Object retValue) throws Throwable;

    /**
     * False makes calls on the same target object wait for each other.
     */
    boolean isAsync();

    /**
     * The default interceptor: lets every call through unchanged.
     */
    final class PassThrough implements MethodInterceptor {

        @Override
        public boolean support(JoinPoint joinPoint) {
            // Accepts every join point, so a call is never failed for lack of support.
            return true;
        }

        @Override
        public boolean skip(JoinPoint joinPoint) {
            // Never skips, so the method always runs.
            return false;
        }

        @Override
        public Object before(JoinPoint joinPoint) {
            return null;
        }

        @Override
        public Object after(JoinPoint joinPoint) {
            return null;
        }

        @Override
        public Object postProcessReturnValue(JoinPoint joinPoint, Object retValue) {
            // Hands the method's own value back to the caller.
            return retValue;
        }

        @Override
        public boolean isAsync() {
            // true, so calls on the same target do not wait for each other.
            return true;
        }
    }
}
