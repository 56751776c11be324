/*
 * Decorates a PackageInfoService with a Caffeine cache of PackageInfo keyed by package name. Only
 * findByName and findAll read or fill the cache. exist, packageNames and both create methods pass
 * straight to the wrapped service, while save and delete also evict the key. Lookups ask the
 * wrapped service whether the package exists on every call, so a package removed elsewhere is
 * evicted rather than served from cache.
 */
package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/*
An implementation of {@link PackageInfoService} that provides caching of items using
a {@link Cache} implementation provided during creation.
 */
final class CachingPackageInfoService implements PackageInfoService
{
    private final PackageInfoService packageInfoService;
    private final Cache<String, PackageInfo> packageInfoCache;

    public CachingPackageInfoService(PackageInfoService packageInfoService, Cache<String, PackageInfo> packageInfoCache)
    {
        this.packageInfoService = packageInfoService;
        this.packageInfoCache = packageInfoCache;
    }

    @Override
    public boolean exist(String packageName)
    {
        return packageInfoService.exist(packageName);
    }

    @Override
    public Optional<PackageInfo> findByName(String packageName)
    {
        // Checking existence before touching the cache keeps a stale entry from being returned
        // after the package disappears. The eviction also drops it from the map view that findAll
        // returns.
        if (!packageInfoService.exist(packageName))
        {
            packageInfoCache.invalidate(packageName);
            return Optional.empty();
        }
        return Optional.ofNullable(packageInfoCache.get(packageName, k -> packageInfoService.findByName(k).orElse(null)));
    }

    @Override
    public boolean delete(String packageName)
    {
        // The key is evicted before the delegate call and regardless of its result, so even a
        // failed delete forces the next lookup to reload.
        packageInfoCache.invalidate(packageName);
        if (packageInfoService.delete(packageName))
        {
            return true;
        }
        return false;
    }

    @Override
    public PackageInfo create(PackageDescriptor descriptor)
    {
        return packageInfoService.create(descriptor);
    }

    @Override
    public PackageInfo create(PackageConfig packageConfig)
    {
        return packageInfoService.create(packageConfig);
    }

    @Override
    public PackageInfo save(PackageConfig packageConfig)
    {
        PackageInfo save = packageInfoService.save(packageConfig);
        packageInfoCache.invalidate(packageConfig.getName());
        return save;
    }


    @Override
    public Set<String> packageNames()
    {
        return packageInfoService.packageNames();
    }

    @Override
    public Collection<PackageInfo> findAll()
    {
        final Set<String> existingPackages = packageInfoService.packageNames();
        final ConcurrentMap<String, PackageInfo> map = packageInfoCache.asMap();
        Set<String> outDatedCaches = new HashSet<>(map.keySet());
        outDatedCaches.removeAll(existingPackages);

        if (!outDatedCaches.isEmpty())
        {
            packageInfoCache.invalidateAll(outDatedCaches);
        }

        for (String packageName : existingPackages)
        {
            // The result is ignored. The call only loads missing names into the cache so that the
            // map view returned below contains them.
            packageInfoCache.get(packageName, k -> packageInfoService.findByName(k).orElse(null));
        }
        return map.values();
    }
}
