/*
 * Value object that pairs a package with the servlet context of its web app; both are required and
 * neither changes after construction.
 */
package io.toro.martini.tomcat;

import io.toro.martini.ipackage.Feature;
import io.toro.martini.ipackage.MartiniPackage;

import java.util.Objects;

import javax.servlet.ServletContext;

/**
 *
 * Feature that holds tomcat's {@link ServletContext}. It is intended that other
 * component that requires tomcat service, to fetch the feature inside the Martini
 * Package then use the {@link ServletContext} for the service requirement.
 *
 */
public class TomcatFeature implements Feature {

    private final ServletContext servletContext;
    private final MartiniPackage owningPackage;

    public TomcatFeature(MartiniPackage owningPackage, ServletContext servletContext) {
        // Null is rejected here, which is why TomcatWebappComponent checks the servlet context
        // before building a feature.
        this.servletContext = Objects.requireNonNull(servletContext,"servletContext is null");
        this.owningPackage = Objects.requireNonNull(owningPackage,"owningPackage is null");        
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public MartiniPackage getOwningPackage() {
        return owningPackage;
    }

}
