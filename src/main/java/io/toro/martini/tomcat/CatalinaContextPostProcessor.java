/*
 * Callback that receives a Catalina context to customize it; it has a single method, so a lambda
 * can implement it.
 */
package io.toro.martini.tomcat;

import org.apache.catalina.Context;

@FunctionalInterface
public interface CatalinaContextPostProcessor {
    void postProcess(Context context);
}
