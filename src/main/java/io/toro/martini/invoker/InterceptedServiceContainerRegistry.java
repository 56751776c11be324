/*
 * Service container registry that decorates its delegate: every container returned by a lookup or
 * a listing is wrapped so that its services run through the interceptors.
 */
package io.toro.martini.invoker;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Looks up through its delegate and makes the containers' services run through the interceptors.
 */
final class InterceptedServiceContainerRegistry implements ServiceContainerRegistry {
    private final ServiceContainerRegistry delegate;
    private final List<ServiceInterceptor> interceptors;

    InterceptedServiceContainerRegistry(ServiceContainerRegistry delegate, List<ServiceInterceptor> interceptors) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.interceptors = ImmutableList.copyOf(interceptors);
    }

    @Override
    public Optional<ServiceContainer> container(String name) {
        // A new wrapper is made on every lookup, and an unknown name stays empty.
        return delegate.container(name).map(this::intercept);
    }

    @Override
    public Collection<ServiceContainer> containers(String query, Predicate<Service> servicePredicate) {
        // Query and predicate go to the delegate unchanged, so filtering and ordering come from
        // the delegate and happen before wrapping.
        return delegate.containers(query, servicePredicate).stream()
                .map(this::intercept)
                .collect(Collectors.toList());
    }

    private ServiceContainer intercept(ServiceContainer container) {
        return new InterceptedServiceContainer(container, interceptors);
    }
}
