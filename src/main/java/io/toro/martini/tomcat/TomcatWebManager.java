/*
 * Lifecycle contract for the web server: start brings it up, destroy tears it down, and both
 * report failures as LifecycleException.
 */
package io.toro.martini.tomcat;

import org.apache.catalina.LifecycleException;

public interface TomcatWebManager {
    void start() throws LifecycleException;

    void destroy() throws LifecycleException;
}
