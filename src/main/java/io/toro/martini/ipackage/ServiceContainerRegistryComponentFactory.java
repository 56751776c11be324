/*
 * Acts both as the factory for per-package registry components and as the listener that rebuilds a
 * package's registry after its class loader is reloaded. The subscription is made once the
 * application context has been refreshed, by looking up the listener registry bean. A failure to
 * subscribe is logged and leaves component creation working, but reloads then go unnoticed.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.invoker.ServiceContainerRegistryFactory;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

/**
 * Creates the component that gives a package its service container registry. The registry resolves
 * classes through the class loader it was built with, so a package whose class loader is replaced (e.g.
 * after a Groovy file was compiled anew) gets a new registry; it subscribes itself to the
 * {@link ClassloaderReloadEventListenerRegistry} of its context for that.
 */
final class ServiceContainerRegistryComponentFactory
        implements PackageComponentFactory<ServiceContainerRegistryComponent>, ClassloaderReloadEventListener {

    private static final Logger logger = LoggerFactory.getLogger(ServiceContainerRegistryComponentFactory.class);

    private final ServiceContainerRegistryFactory factory;

    ServiceContainerRegistryComponentFactory(ServiceContainerRegistryFactory factory) {
        this.factory = Objects.requireNonNull(factory, "factory is null");
    }

    @EventListener
    public void init(ContextRefreshedEvent event) {
        try {
            event.getApplicationContext().getBean(ClassloaderReloadEventListenerRegistry.class).subscribe(this);
        } catch (Exception e) {
            logger.error("Unable to subscribe to class loader reload events; services will not see recompiled code", e);
        }
    }

    @Override
    public ServiceContainerRegistryComponent createComponent(MartiniPackage martiniPackage) {
        return new ServiceContainerRegistryComponent(martiniPackage, factory);
    }

    /**
     * Builds the package's registry anew over its new class loader. The bean registry is kept: the
     * package's Spring context still holds the beans it made from the classes of the old loader.
     */
    @Override
    public void onReload(MartiniPackage martiniPackage) {
        CompositeServiceContainerRegistry current = martiniPackage.getServiceContainerRegistry();
        // The new registry is built from the factory over a ProtectedMartiniPackage wrapping the
        // package, the same factory the components use.
        CompositeServiceContainerRegistry registry = factory.create(new DefaultPackageManager.ProtectedMartiniPackage(martiniPackage));
        // Only the container named "bean" is carried over, and only when the old registry has it.
        // All other containers come fresh from the factory.
        current.registry("bean").ifPresent(beans -> registry.register("bean", beans));
        // Swapped in only after the bean container has been copied, so the package never holds a
        // registry without it.
        martiniPackage.setServiceContainerRegistry(registry);
    }
}
