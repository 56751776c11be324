/*
 * Wraps a PackageConfigRepository with a Caffeine cache keyed by package name, and loads from the
 * wrapped repository on a miss. Save and delete go to the wrapped repository and evict that key.
 * findAll first evicts cached names that the wrapped repository no longer lists.
 */
package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/*
An implementation of {@link PackageConfigRepository} that provides caching of items using
a {@link Cache} implementation provided during creation.
 */
final class CachingPackageConfigRepository implements PackageConfigRepository
{
    private final Cache<String, PackageConfig> cacheStrategy;
    private final PackageConfigRepository packageConfigRepository;

    public CachingPackageConfigRepository(Cache<String, PackageConfig> cacheStrategy, PackageConfigRepository packageConfigRepository)
    {
        this.cacheStrategy = cacheStrategy;
        this.packageConfigRepository = packageConfigRepository;
    }

    @Override
    public Optional<PackageConfig> findByName(String name)
    {
        return putOrCreate(name);
    }

    @Override
    public Collection<PackageConfig> findAll()
    {
        final Set<String> existingPackages = packageConfigRepository.packageNames();
        final ConcurrentMap<String, PackageConfig> map = cacheStrategy.asMap();
        Set<String> outDatedCaches = new HashSet<>(map.keySet());
        outDatedCaches.removeAll(existingPackages);

        if (!outDatedCaches.isEmpty())
        {
            cacheStrategy.invalidateAll(outDatedCaches);
        }

        for (String packageName : existingPackages)
        {
            putOrCreate(packageName);
        }
        // This is a live view of the cache map, not a snapshot. Names whose load came back empty
        // have no entry here.
        return map.values();
    }

    private Optional<PackageConfig> putOrCreate(String packageName)
    {
        // When the lookup is empty, the loader returns null, which Caffeine does not store. The
        // result is then Optional.empty(), and the next call tries the wrapped repository again.
        return Optional.ofNullable(cacheStrategy.get(packageName, k -> packageConfigRepository.findByName(k).orElse(null)));
    }

    @Override
    public PackageConfig save(PackageConfig martiniPackage)
    {
        PackageConfig save = packageConfigRepository.save(martiniPackage);
        // Evicting after the save makes the next lookup reload the saved config rather than the
        // old cached copy.
        cacheStrategy.invalidate(martiniPackage.getName());
        return save;
    }

    @Override
    public boolean deleteByName(String name)
    {
        cacheStrategy.invalidate(name);
        if (packageConfigRepository.deleteByName(name))
        {
            return true;
        }
        return false;
    }
}
