/*
 * A named, typed group of services. Containers order by their type key and then by name, so any
 * implementation that only supplies name and type gets a consistent compareTo from ORDER.
 */
package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

/**
 * A named group of services of one type (for example a Groovy class or script, or a Spring bean).
 * Containers sort by type, then by name.
 */
public interface ServiceContainer extends Comparable<ServiceContainer> {

    /**
     * For example "bean" containers sort before "groovy" ones, and within one type they sort
     * alphabetically by name. A null type or name makes the comparison throw a
     * NullPointerException.
     */
    Comparator<ServiceContainer> ORDER = Comparator.comparing(ServiceContainer::type)
            .thenComparing(ServiceContainer::name);

    /**
     * @return the name of this container, e.g. the fully qualified class name
     */
    String name();

    /**
     * @return the type key of this container, e.g. "groovy" or "bean"
     */
    String type();

    /**
     * @return every service of this container
     */
    Collection<Service> services();

    /**
     * @param name the full name of a service, as returned by {@link Service#name()}
     * @return the service with that name, or empty
     */
    Optional<Service> load(String name);

    @Override
    default int compareTo(ServiceContainer other) {
        return ORDER.compare(this, other);
    }
}
