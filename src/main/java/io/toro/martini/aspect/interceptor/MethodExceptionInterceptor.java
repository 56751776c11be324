/*
 * Contract for reacting to exceptions from intercepted methods, with a logging default nested
 * inside.
 */
package io.toro.martini.aspect.interceptor;

import org.aspectj.lang.JoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles an exception thrown by a method annotated with
 * {@link io.toro.martini.aspect.annotation.ToroInterceptor}. The exception reaches the caller afterwards (unless
 * the handler throws another one).
 */
public interface MethodExceptionInterceptor {

    void handle(JoinPoint joinPoint, Throwable exception) throws Throwable;

    /**
     * The default handler: logs the exception at debug level.
     */
    final class Logging implements MethodExceptionInterceptor {

        /**
         * The logger is named after the interface rather than the nested class, so its output
         * falls under the interface's category.
         */
        private static final Logger logger = LoggerFactory.getLogger(MethodExceptionInterceptor.class);

        @Override
        public void handle(JoinPoint joinPoint, Throwable exception) {
            // Logs only exception.toString(), the class and message, with no stack trace.
            logger.debug("{} threw {}", joinPoint.getSignature(), exception.toString());
        }
    }
}
