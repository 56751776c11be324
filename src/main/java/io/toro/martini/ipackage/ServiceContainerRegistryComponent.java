package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.invoker.ServiceContainerRegistryFactory;
import io.toro.martini.ipackage.exception.PackageComponentException;

import java.util.Objects;

final class ServiceContainerRegistryComponent extends PackageComponent {

    private static final String COMPONENT_NAME = "Service Invoker";
    private final ServiceContainerRegistryFactory factory;

    ServiceContainerRegistryComponent(MartiniPackage thePackage, ServiceContainerRegistryFactory factory) {
        super(thePackage, COMPONENT_NAME);
        // A null factory fails at construction rather than at start.
        this.factory = Objects.requireNonNull(factory, "null factory");
    }

    @Override
    protected void startInternal() throws PackageComponentException {
        MartiniPackage thePackage = getMartiniPackage();
        // The factory receives a ProtectedMartiniPackage wrapper instead of the package itself.
        CompositeServiceContainerRegistry registry = factory.create(
            new DefaultPackageManager.ProtectedMartiniPackage(thePackage));
        thePackage.setServiceContainerRegistry(registry);
    }

    @Override
    protected void stopInternal() throws PackageComponentException {
        MartiniPackage thePackage = getMartiniPackage();
        // After stop the package holds an empty registry rather than null.
        thePackage.setServiceContainerRegistry(new CompositeServiceContainerRegistry());
    }

    @Override
    protected void internalRollback() {
        // no rollback needed
    }
}
