package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * A package config cache (keyed by package name) that forwards every call to a delegate cache.
 */
abstract class ForwardingPackageConfigCache implements Cache<String, PackageConfig> {

    abstract Cache<String, PackageConfig> delegate();

    @Override
    public PackageConfig getIfPresent(Object key) {
        return delegate().getIfPresent(key);
    }

    @Override
    public PackageConfig get(String key, Function<? super String, ? extends PackageConfig> mappingFunction) {
        return delegate().get(key, mappingFunction);
    }

    @Override
    public Map<String, PackageConfig> getAllPresent(Iterable<?> keys) {
        return delegate().getAllPresent(keys);
    }

    @Override
    public void put(String key, PackageConfig value) {
        delegate().put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends PackageConfig> map) {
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
    public ConcurrentMap<String, PackageConfig> asMap() {
        return delegate().asMap();
    }

    @Override
    public void cleanUp() {
        delegate().cleanUp();
    }

    @Override
    public Policy<String, PackageConfig> policy() {
        return delegate().policy();
    }
}
