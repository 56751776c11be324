package io.toro.martini.invoker;

import java.util.Optional;

/**
 * Creates the service container for a name, e.g. by loading the class of that name.
 */
public interface ServiceContainerResolver {

    /**
     * @param name the container name
     * @return the container, or empty when the name cannot be resolved
     */
    Optional<ServiceContainer> get(String name);
}
