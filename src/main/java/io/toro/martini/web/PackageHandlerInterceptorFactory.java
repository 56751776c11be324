/*
 * Extension point that gives each package its own request interceptor, or null when there is
 * nothing to add.
 */
package io.toro.martini.web;

import io.toro.martini.ipackage.MartiniPackage;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Creates the interceptor that a request handled by one package's handlers passes through. A factory may
 * return null when it has nothing to add for that package.
 */
public interface PackageHandlerInterceptorFactory {

    HandlerInterceptor create(MartiniPackage martiniPackage);
}
