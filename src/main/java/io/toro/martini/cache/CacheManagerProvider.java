/*
 * Keeps a map from package name to that package's in-memory Spring cache manager. A manager is
 * created when a package first asks for it and is cleared and dropped on release.
 */
package io.toro.martini.cache;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cache.CacheManager;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

/**
 * Hands out one Spring {@link CacheManager} per package, holding caches created on first use.
 */
public class CacheManagerProvider {

    /**
     * A concurrent map, so computeIfAbsent is atomic and two threads asking for the same package
     * get the same manager.
     */
    private final Map<String, ConcurrentMapCacheManager> cacheManagers = new ConcurrentHashMap<>();

    /**
     * @return the package's cache manager, made on the first call
     */
    public CacheManager getCacheManager(String packageName) {
        Objects.requireNonNull(packageName, "packageName is null");
        // Created with no cache names, the manager creates each named cache the first time it is
        // requested.
        return cacheManagers.computeIfAbsent(packageName, name -> new ConcurrentMapCacheManager());
    }

    /**
     * Clears the package's caches and forgets its cache manager.
     */
    public void release(String packageName) {
        // Removing first means a later getCacheManager for this package gets a new, empty manager.
        // Clearing the removed one also empties the caches held by earlier callers.
        ConcurrentMapCacheManager cacheManager = cacheManagers.remove(packageName);
        // Releasing a package that has no manager does nothing.
        if (cacheManager != null) {
            for (String cacheName : cacheManager.getCacheNames()) {
                cacheManager.getCache(cacheName).clear();
            }
        }
    }
}
