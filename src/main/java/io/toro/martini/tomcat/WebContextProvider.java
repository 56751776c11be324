package io.toro.martini.tomcat;

import org.apache.catalina.Context;

/**
 * Creates the (not yet started) web context of a web app configuration.
 */
public interface WebContextProvider {

    /**
     * @return the context, or null when the configuration's web folder does not exist
     */
    Context createContext(WebAppConfig config);
}
