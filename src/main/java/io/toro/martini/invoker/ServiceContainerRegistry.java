package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Looks up service containers by name and lists them.
 */
public interface ServiceContainerRegistry {

    /**
     * @param name the container name
     * @return the container, or empty when there is none of that name
     */
    Optional<ServiceContainer> container(String name);

    /**
     * @param query a substring of the container names to list; null lists all
     * @param servicePredicate only services passing it are kept; containers left without services are dropped
     * @return the matching containers, sorted
     */
    Collection<ServiceContainer> containers(String query, Predicate<Service> servicePredicate);
}
