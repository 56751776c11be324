package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A container cache that forwards every call to the cache given by {@link #delegate()}; subclasses
 * add their own invalidation.
 */
abstract class ForwardingCache implements Cache<String, ServiceContainer> {

    abstract Cache<String, ServiceContainer> delegate();

    @Override
    public ServiceContainer getIfPresent(Object key) {
        return delegate().getIfPresent(key);
    }

    @Override
    public ServiceContainer get(String key, Function<? super String, ? extends ServiceContainer> mappingFunction) {
        return delegate().get(key, mappingFunction);
    }

    @Override
    public Map<String, ServiceContainer> getAllPresent(Iterable<?> keys) {
        return delegate().getAllPresent(keys);
    }

    @Override
    public void put(String key, ServiceContainer value) {
        delegate().put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends ServiceContainer> map) {
        delegate().putAll(map);
    }

    @Override
    public void invalidate(Object key) {
        delegate().invalidate(key);
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        delegate().invalidateAll(keys);
    }

    @Override
    public void invalidateAll() {
        delegate().invalidateAll();
    }

    @Override
    public long estimatedSize() {
        return delegate().estimatedSize();
    }

    @Override
    public CacheStats stats() {
        return delegate().stats();
    }

    @Override
    public ConcurrentMap<String, ServiceContainer> asMap() {
        return delegate().asMap();
    }

    @Override
    public void cleanUp() {
        delegate().cleanUp();
    }

    @Override
    public Policy<String, ServiceContainer> policy() {
        return delegate().policy();
    }
}
