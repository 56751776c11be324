/*
 * Hooks around a service run: preExecute may rewrite the arguments or cancel the run, and
 * afterCompletion is the place to undo whatever preExecute set up.
 */
package io.toro.martini.invoker;

import java.util.Map;

/**
 * Runs around every execution of an intercepted service. {@link #afterCompletion(Map)} is called for
 * every interceptor whose {@link #preExecute(Map)} ran, even when the service fails.
 */
public interface ServiceInterceptor {

    /**
     * @param parameters the service arguments; may be changed
     * @return false to skip the service (it then returns null)
     */
    boolean preExecute(Map<String, Object> parameters);

    /**
     * Receives the argument map after the run, whether the service returned or failed.
     */
    void afterCompletion(Map<String, Object> parameters);
}
