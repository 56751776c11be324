/*
 * Holds resolved service containers in a Caffeine cache whose entries expire a set number of
 * milliseconds after being written. It reports to its base class the package folder the containers
 * were resolved under.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.toro.martini.ipackage.fs.PackagePath;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A cache whose entries expire a fixed interval after they were stored, so containers are resolved
 * again at most once per interval.
 */
final class TimedServiceContainerCache extends ForwardingCacheWithPackagePath {
    private final PackagePath baseDir;
    private final Cache<String, CacheEntry> cache;

    /**
     * @param interval the lifetime of an entry, in milliseconds
     */
    TimedServiceContainerCache(PackagePath baseDir, long interval) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir is null");
        // Expiry counts from the write, not from the last read; with an interval of 5000, an entry
        // read every second still expires five seconds after it was stored.
        this.cache = Caffeine.newBuilder().expireAfterWrite(interval, TimeUnit.MILLISECONDS).build();
    }

    @Override
    Cache<String, CacheEntry> delegate() {
        return cache;
    }

    @Override
    PackagePath baseDir() {
        return baseDir;
    }
}
