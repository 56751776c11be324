/*
 * Presents a cache of CacheEntry values as a cache of service containers. Writes wrap each
 * container, together with baseDir(), into a CacheEntry, and reads take the container back out.
 * Keys pass through unchanged, and size, stats, cleanup and invalidation go straight to the
 * delegate. Subclasses supply the delegate cache and the base directory.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import io.toro.martini.ipackage.fs.PackagePath;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A container cache that stores each container as a {@link CacheEntry} (the container and its source
 * file under {@link #baseDir()}) in the cache given by {@link #delegate()}.
 */
abstract class ForwardingCacheWithPackagePath implements Cache<String, ServiceContainer> {

    abstract Cache<String, CacheEntry> delegate();

    abstract PackagePath baseDir();

    @Override
    public ServiceContainer getIfPresent(Object key) {
        return unwrap(delegate().getIfPresent(key));
    }

    /**
     * A null container from the mapping function is not cached.
     */
    @Override
    public ServiceContainer get(String key, Function<? super String, ? extends ServiceContainer> mappingFunction) {
        // Wrapping inside the mapping function keeps Caffeine's compute-once behaviour. A null
        // from the function becomes a null entry, which Caffeine does not store, so the call
        // returns null.
        return unwrap(delegate().get(key, k -> wrap(mappingFunction.apply(k))));
    }

    @Override
    public Map<String, ServiceContainer> getAllPresent(Iterable<?> keys) {
        Map<String, ServiceContainer> result = new LinkedHashMap<>();
        // Builds a new map in the order of the delegate's result, with containers as values
        // instead of entries.
        delegate().getAllPresent(keys).forEach((k, v) -> result.put(k, v.getServiceContainer()));
        return result;
    }

    @Override
    public void put(String key, ServiceContainer value) {
        // baseDir() is read at each write, so each entry keeps the directory that was current when
        // it was stored. CacheEntry rejects a null value.
        delegate().put(key, new CacheEntry(value, baseDir()));
    }

    @Override
    public void putAll(Map<? extends String, ? extends ServiceContainer> map) {
        // Goes through put so that every value is wrapped the same way.
        map.forEach(this::put);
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

    /**
     * @return a snapshot of the cached containers; changing it does not change the cache
     */
    @Override
    public ConcurrentMap<String, ServiceContainer> asMap() {
        ConcurrentMap<String, ServiceContainer> result = new ConcurrentHashMap<>();
        delegate().asMap().forEach((k, v) -> result.put(k, v.getServiceContainer()));
        return result;
    }

    @Override
    public void cleanUp() {
        delegate().cleanUp();
    }

    /**
     * The policy belongs to the cache of entries and has no container view.
     */
    @Override
    public Policy<String, ServiceContainer> policy() {
        // Caffeine's Policy is typed to the stored values, so the delegate's policy would hand out
        // CacheEntry objects; no policy is offered instead.
        throw new UnsupportedOperationException("The cache holds entries, not containers; it has no container policy");
    }

    private CacheEntry wrap(ServiceContainer container) {
        return container == null ? null : new CacheEntry(container, baseDir());
    }

    private static ServiceContainer unwrap(CacheEntry entry) {
        return entry == null ? null : entry.getServiceContainer();
    }
}
