package io.toro.martini.ipackage;

import io.toro.martini.invoker.ServiceContainerRegistryFactory;

import java.util.Objects;

/**
 * Creates the component that gives a package its service container registry.
 */
final class ServiceContainerRegistryComponentFactory implements PackageComponentFactory<ServiceContainerRegistryComponent> {

    private final ServiceContainerRegistryFactory factory;

    ServiceContainerRegistryComponentFactory(ServiceContainerRegistryFactory factory) {
        this.factory = Objects.requireNonNull(factory, "factory is null");
    }

    @Override
    public ServiceContainerRegistryComponent createComponent(MartiniPackage martiniPackage) {
        return new ServiceContainerRegistryComponent(martiniPackage, factory);
    }
}
