/*
 * Backs the forwarding cache with a Caffeine cache that has no size or time limit, mapping string
 * keys to service containers.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

/**
 * An unbounded cache; entries stay until invalidated.
 */
final class SimpleMapServiceContainerCache extends ForwardingCache {
    private final Cache<String, ServiceContainer> cache = Caffeine.newBuilder().build();

    @Override
    Cache<String, ServiceContainer> delegate() {
        return cache;
    }
}
