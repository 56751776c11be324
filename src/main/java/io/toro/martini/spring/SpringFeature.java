/*
 * Binds a package to the Spring context built for it, so other code can reach the package's beans
 * through the package's features. Both parts are fixed at construction and must be non-null.
 */
package io.toro.martini.spring;

import io.toro.martini.ipackage.Feature;
import io.toro.martini.ipackage.MartiniPackage;

import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * A package's own Spring application context, built from the Spring files in its conf folder. Its
 * parent is the runtime's root context.
 */
public final class SpringFeature implements Feature {

    private final MartiniPackage owningPackage;
    private final ConfigurableApplicationContext springContext;

    public SpringFeature(MartiniPackage owningPackage, ConfigurableApplicationContext springContext) {
        this.owningPackage = Objects.requireNonNull(owningPackage, "owningPackage is null");
        this.springContext = Objects.requireNonNull(springContext, "springContext is null");
    }

    @Override
    public MartiniPackage getOwningPackage() {
        return owningPackage;
    }

    /**
     * @return the package's application context (refreshed and running while the feature is present)
     */
    public ConfigurableApplicationContext getSpringContext() {
        // Returns the same instance on every call; ESBWebListener reads it to publish the
        // package's beans to the web app.
        return springContext;
    }
}
