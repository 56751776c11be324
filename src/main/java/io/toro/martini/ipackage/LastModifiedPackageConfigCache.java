/*
 * Wraps a Caffeine cache of package configs keyed by package name and keeps, beside each entry,
 * the descriptor's modification time as it was when the entry was stored. Every read first calls
 * dropIfModified, which compares the recorded time with the descriptor's current time and
 * invalidates the entry on any mismatch, so the next get() loads the config again through its
 * mapping function. Writes record the time, and invalidation clears both maps together.
 */
package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.toro.martini.cache.ForwardingCaffeineCache;
import io.toro.martini.ipackage.fs.PackageLocationResolver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Package config cache that drops a package's entry when it is read and the package descriptor's
 * last-modified time differs from the one seen when the entry was stored (or the descriptor is
 * gone).
 */
final class LastModifiedPackageConfigCache extends ForwardingCaffeineCache<String, PackageConfig> {

    private final PackageLocationResolver packageLocationResolver;
    private final Cache<String, PackageConfig> cache;
    /**
     * Holds Optional.empty when the descriptor could not be read at store time. This map is read
     * and written outside the cache's own locking.
     */
    private final Map<String, Optional<FileTime>> lastModified = new ConcurrentHashMap<>();

    LastModifiedPackageConfigCache(PackageLocationResolver packageLocationResolver, Caffeine<Object, Object> caffeine) {
        this.packageLocationResolver = Objects.requireNonNull(packageLocationResolver, "packageLocationResolver is null");
        this.cache = Objects.requireNonNull(caffeine, "caffeine is null").build();
    }

    @Override
    protected Cache<String, PackageConfig> backingCache() {
        return cache;
    }

    @Override
    public PackageConfig getIfPresent(Object key) {
        // The check runs before the lookup, so a stale entry is reported as absent.
        dropIfModified(key);
        return cache.getIfPresent(key);
    }

    @Override
    public PackageConfig get(String key, Function<? super String, ? extends PackageConfig> mappingFunction) {
        dropIfModified(key);
        return cache.get(key, name -> {
            // the time is taken before reading, so a change made while reading is seen next time
            Optional<FileTime> time = descriptorTime(name);
            PackageConfig config = mappingFunction.apply(name);
            // A null result stores nothing in Caffeine, so no time is recorded for it either.
            if (config != null) {
                lastModified.put(name, time);
            }
            return config;
        });
    }

    @Override
    public Map<String, PackageConfig> getAllPresent(Iterable<?> keys) {
        // Each key is checked before the bulk read, so stale entries are left out of the result.
        keys.forEach(this::dropIfModified);
        return cache.getAllPresent(keys);
    }

    @Override
    public void put(String key, PackageConfig value) {
        // The time is recorded before the value. A reader that ran between the two steps in the
        // other order would find an entry with no time and drop it.
        lastModified.put(key, descriptorTime(key));
        cache.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends PackageConfig> map) {
        map.forEach(this::put);
    }

    @Override
    public void invalidate(Object key) {
        cache.invalidate(key);
        lastModified.remove(key);
    }

    @Override
    public void invalidateAll(Iterable<?> keys) {
        keys.forEach(this::invalidate);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
        lastModified.clear();
    }

    private void dropIfModified(Object key) {
        // Non-String keys and keys with no cached entry return early, without touching the file
        // system.
        if (!(key instanceof String) || cache.getIfPresent(key) == null) {
            return;
        }
        String name = (String) key;
        Optional<FileTime> seen = lastModified.get(name);
        // The entry is dropped when no time was recorded, when the descriptor's time has changed,
        // or when both times are empty. For example, an entry stored at T1 and read after the file
        // was touched at T2 compares Optional[T1] with Optional[T2] and is invalidated. An entry
        // stored while the descriptor was unreadable never survives a read.
        if (seen == null || !seen.equals(descriptorTime(name)) || !seen.isPresent()) {
            invalidate(name);
        }
    }

    private Optional<FileTime> descriptorTime(String packageName) {
        Path descriptor = packageLocationResolver.resolvePackageDescriptorPath(packageName).toPath();
        try {
            return Optional.of(Files.getLastModifiedTime(descriptor));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
