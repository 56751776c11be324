/*
 * Package interceptor factory that hands every package to one default-configured
 * PackageInjectingHandlerInterceptorFactory and returns whatever it creates.
 */
package io.toro.martini.web;

import io.toro.martini.ipackage.MartiniPackage;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Keeps the package of a request available under the older request attribute name {@code MARTINI_PACKAGE}
 * (the default of {@link PackageInjectingHandlerInterceptorFactory}), next to the configured one.
 */
public final class LegacyPackageHandlerInterceptorFactory implements PackageHandlerInterceptorFactory {

    /**
     * Built with the default constructor, so it keeps that factory's default settings; one
     * instance serves all packages.
     */
    private final PackageInjectingHandlerInterceptorFactory delegate = new PackageInjectingHandlerInterceptorFactory();

    @Override
    public HandlerInterceptor create(MartiniPackage martiniPackage) {
        return delegate.create(martiniPackage);
    }
}
