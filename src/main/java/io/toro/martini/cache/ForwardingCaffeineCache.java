/*
 * Implements Caffeine's Cache interface purely by delegation: each method fetches the current
 * backing cache through backingCache() and passes its arguments and its result through unchanged,
 * so a subclass supplies only the cache and overrides the operations it wants to intercept.
 */
package io.toro.martini.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A Caffeine cache that forwards every call to the cache given by {@link #backingCache()};
 * subclasses add their own invalidation.
 */
public abstract class ForwardingCaffeineCache<K, V> implements Cache<K, V> {

    /**
     * Called anew on every operation, so the answer may change over time and each call reaches the
     * cache current at that moment; a null return makes every method throw NullPointerException.
     */
    protected abstract Cache<K, V> backingCache();

    @Override
    public V getIfPresent(Object key) {
        return backingCache().getIfPresent(key);
    }

    @Override
    public V get(K key, Function<? super K, ? extends V> mappingFunction) {
        return backingCache().get(key, mappingFunction);
    }

    @Override
    public Map<K, V> getAllPresent(Iterable<?> keys) {
        return backingCache().getAllPresent(keys);
    }

    @Override
    public void put(K key, V value) {
        backingCache().put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        backingCache().putAll(map);
    }

    @Override
    public void invalidate(Object key) {
        backingCache().invalidate(key);
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        backingCache().invalidateAll(keys);
    }

    @Override
    public void invalidateAll() {
        backingCache().invalidateAll();
    }

    @Override
    public long estimatedSize() {
        return backingCache().estimatedSize();
    }

    @Override
    public CacheStats stats() {
        return backingCache().stats();
    }

    @Override
    public ConcurrentMap<K, V> asMap() {
        // The map is the backing cache's own view, so writes made through it skip any override of
        // put or invalidate in a subclass.
        return backingCache().asMap();
    }

    @Override
    public void cleanUp() {
        backingCache().cleanUp();
    }

    @Override
    public Policy<K, V> policy() {
        return backingCache().policy();
    }
}
