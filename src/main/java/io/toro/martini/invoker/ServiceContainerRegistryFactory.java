/*
 * Builds, from one package, the composite registry through which that package's containers are
 * found.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.MartiniPackage;

/**
 * Builds the service container registry of a package.
 */
public interface ServiceContainerRegistryFactory {

    CompositeServiceContainerRegistry create(MartiniPackage thePackage);
}
