/*
 * Service container resolver that keeps its delegate's hits in a Caffeine cache keyed by name.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Objects;
import java.util.Optional;

/**
 * Keeps the containers its delegate resolves; names the delegate cannot resolve are not kept.
 */
final class CachingServiceContainerResolver implements ServiceContainerResolver {
    private final ServiceContainerResolver delegate;
    private final Cache<String, ServiceContainer> cache;

    CachingServiceContainerResolver(ServiceContainerResolver delegate, Cache<String, ServiceContainer> cache) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.cache = Objects.requireNonNull(cache, "cache is null");
    }

    @Override
    public Optional<ServiceContainer> get(String name) {
        // Caffeine stores nothing when the mapping function returns null. A name the delegate
        // cannot resolve is therefore asked of the delegate again on every call.
        return Optional.ofNullable(cache.get(name, n -> delegate.get(n).orElse(null)));
    }
}
