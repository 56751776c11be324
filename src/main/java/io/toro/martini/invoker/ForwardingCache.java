/*
 * Caffeine container cache whose forwarding target is whatever delegate() returns. backingCache is
 * final, so subclasses can change the target only through delegate().
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;

import io.toro.martini.cache.ForwardingCaffeineCache;

/**
 * A container cache that forwards every call to the cache given by {@link #delegate()}; subclasses
 * add their own invalidation.
 */
abstract class ForwardingCache extends ForwardingCaffeineCache<String, ServiceContainer> {

    abstract Cache<String, ServiceContainer> delegate();

    @Override
    protected final Cache<String, ServiceContainer> backingCache() {
        return delegate();
    }
}
