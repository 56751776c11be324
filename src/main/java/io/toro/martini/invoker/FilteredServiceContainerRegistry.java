/*
 * Base for registries that only need to stream their containers. A listing wraps each container so
 * that its services and loads are filtered by a predicate, drops containers left with no services,
 * and sorts the rest. Subclasses supply stream and may override decorate to wrap containers
 * differently.
 */
package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A registry that lists its containers through {@link #stream(String)} and hands them out decorated so
 * that only the services passing a predicate show.
 */
abstract class FilteredServiceContainerRegistry implements ServiceContainerRegistry {

    /**
     * @param query a substring of the container names; null lists all
     */
    abstract Stream<ServiceContainer> stream(String query);

    /**
     * Containers left without services after filtering are dropped.
     */
    @Override
    public Collection<ServiceContainer> containers(String query, Predicate<Service> servicePredicate) {
        // Null means keep every service, so FilteredServiceContainer always gets a non-null
        // predicate.
        Predicate<Service> predicate = servicePredicate == null ? service -> true : servicePredicate;
        // Filtering comes after decoration, so a container whose services all fail the predicate
        // drops out of the listing. For example, a predicate that rejects advanced services hides
        // a container that has only advanced ones.
        return stream(query)
                .map(container -> decorate(container, predicate))
                .filter(container -> !container.services().isEmpty())
                .sorted()
                .collect(Collectors.toList());
    }

    ServiceContainer decorate(ServiceContainer original, Predicate<Service> servicePredicate) {
        return new FilteredServiceContainer(original, servicePredicate);
    }

    /**
     * Shows only the services of its delegate that pass the predicate.
     */
    private static final class FilteredServiceContainer implements ServiceContainer {
        private final ServiceContainer delegate;
        private final Predicate<Service> predicate;

        private FilteredServiceContainer(ServiceContainer delegate, Predicate<Service> predicate) {
            this.delegate = Objects.requireNonNull(delegate, "delegate is null");
            this.predicate = Objects.requireNonNull(predicate, "predicate is null");
        }

        @Override
        public String name() {
            return delegate.name();
        }

        @Override
        public String type() {
            return delegate.type();
        }

        @Override
        public Collection<Service> services() {
            // Recomputed from the delegate on every call, so services added to or removed from the
            // delegate show at once.
            return delegate.services().stream().filter(predicate).collect(Collectors.toList());
        }

        @Override
        public Optional<Service> load(String name) {
            // A service that exists but fails the predicate looks the same as a missing one: the
            // result is empty.
            return delegate.load(name).filter(predicate);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
}
