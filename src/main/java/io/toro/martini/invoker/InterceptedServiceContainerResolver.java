/*
 * Resolves a container by name through its delegate and wraps each hit so that its services run
 * through the interceptors.
 */
package io.toro.martini.invoker;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves through its delegate and makes the resolved containers' services run through the
 * interceptors.
 */
final class InterceptedServiceContainerResolver implements ServiceContainerResolver {
    private final ServiceContainerResolver delegate;
    private final List<ServiceInterceptor> interceptors;

    InterceptedServiceContainerResolver(ServiceContainerResolver delegate, List<ServiceInterceptor> interceptors) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.interceptors = ImmutableList.copyOf(interceptors);
    }

    @Override
    public Optional<ServiceContainer> get(String name) {
        // A miss stays empty. Each hit gets a new wrapper that shares the list copied at
        // construction.
        return delegate.get(name).map(c -> new InterceptedServiceContainer(c, interceptors));
    }
}
