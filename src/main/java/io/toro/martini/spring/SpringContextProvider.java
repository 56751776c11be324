package io.toro.martini.spring;

import io.toro.martini.ipackage.MartiniPackage;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Creates the Spring application context of a package.
 */
public interface SpringContextProvider {

    /**
     * @return a new context holding the package's bean definitions, not yet refreshed
     */
    ConfigurableApplicationContext create(MartiniPackage thePackage);
}
