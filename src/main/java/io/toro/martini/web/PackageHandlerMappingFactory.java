/*
 * Extension point that turns one package into the handler mapping serving its handlers;
 * implementations receive the package and return the mapping.
 */
package io.toro.martini.web;

import io.toro.martini.ipackage.MartiniPackage;

import org.springframework.web.servlet.HandlerMapping;

/**
 * Builds the handler mapping that serves one package's handlers. Every such bean is handed to
 * {@link PackageHandlerMappingProvider}, which asks each factory again whenever the package's mappings are
 * rebuilt.
 */
public interface PackageHandlerMappingFactory {

    HandlerMapping create(MartiniPackage martiniPackage);
}
