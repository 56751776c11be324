/*
 * Caches service containers for one package's service directory and drops entries when
 * DirectoryWatcher reports a modified or deleted file. The constructor builds a Caffeine cache
 * with no size or expiry limit and registers a watcher on baseDir, starting the directory watcher
 * if it is not running; close unregisters that watcher. Each entry stores its container along with
 * baseDir. onChange matches the changed path against each entry's source file to invalidate either
 * one entry or every entry under a directory.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.toro.martini.endpoint.DirectoryWatcher;
import io.toro.martini.event.FileEvent;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.util.NamespaceUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on {@link DirectoryWatcher} for getting notified about changes in the file
 * system.
 */
final class DirectoryWatcherServiceContainerCache
        extends ForwardingCacheWithPackagePath
        implements DirectoryWatcher.Listener, Closeable {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcherServiceContainerCache.class);

    private final PackagePath baseDir;
    private final DirectoryWatcher directoryWatcher;
    /**
     * Values are CacheEntry rather than bare containers, so a path event can be traced back to a
     * key through getSourceFile.
     */
    private final Cache<String, CacheEntry> cache;

    /**
     * Kept so that close can unwatch it.
     */
    private final DirectoryWatcher.Watcher watcher;

    DirectoryWatcherServiceContainerCache(PackagePath baseDir, DirectoryWatcher directoryWatcher) {
        this.baseDir = Objects.requireNonNull(baseDir, "baseDir is null");
        this.directoryWatcher = Objects.requireNonNull(directoryWatcher, "directoryWatcher is null");

        cache = Caffeine.newBuilder().build();
        watcher = initializeWatcher();
    }

    @Override
    public ServiceContainer get(@Nonnull String name,
                                @Nonnull Function<? super String, ? extends ServiceContainer> loader) {
        // A hit returns without calling the loader.
        CacheEntry entry = cache.getIfPresent(name);

        if (entry != null) {
            return entry.getServiceContainer();
        }

        ServiceContainer container;

        try {
            container = loader.apply(name);
        } catch (Exception ex) {
            // A loader failure is logged and null is returned without caching, so the next call
            // tries the loader again.
            logger.error("Failed to retrieve provided container", ex);
            return null;
        }

        cacheContainer(name, container);

        return container;
    }

    @Override
    public void put(@Nonnull String key, @Nonnull ServiceContainer value) {
        cacheContainer(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends ServiceContainer> m) {
        m.forEach(this::cacheContainer);
    }

    @Override
    public void onChange(Path path, FileEvent.Action action) throws Throwable {
        // Only modified and deleted files matter, matching the two kinds the watcher is created
        // with.
        if (FileEvent.Action.MODIFIED.equals(action) || FileEvent.Action.DELETED.equals(action)) {
            if (NamespaceUtils.isDirectory(path)) {
                invalidateDirectory(path);
                return;
            }

            // Invalidates only the first entry whose source file equals the path; a path with no
            // entry is ignored.
            Optional<String> key = getKey(path);

            if (!key.isPresent()) {
                return;
            }

            cache.invalidate(key.get());
        }
    }

    @Override
    Cache<String, CacheEntry> delegate() {
        return cache;
    }

    @Override
    PackagePath baseDir() {
        return baseDir;
    }

    private DirectoryWatcher.Watcher initializeWatcher() {
        WatchEvent.Kind[] kinds = new WatchEvent.Kind[]{StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY};
        // Ensures events are actually delivered before this cache registers its watcher.
        directoryWatcher.runIfNotRunning();

        try {
            DirectoryWatcher.Watcher watcher = directoryWatcher.createWatcher(baseDir.toString(), true, kinds);
            watcher.addListener(this);
            return watcher;
        } catch (IOException e) {
            // Wrapped unchecked, so a failed registration fails the constructor.
            throw new RuntimeException(e);
        }
    }

    private Optional<String> getKey(Path path) {
        // Scans every entry on each event, so the cost grows with the cache size.
        return cache.asMap().entrySet().parallelStream()
                .filter(e -> e.getValue().getSourceFile().toPath().equals(path))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    private void invalidateDirectory(Path path) {
        // Path.startsWith compares whole name elements: /a/b matches /a/b/c.groovy but not
        // /a/bc.groovy.
        cache.asMap().entrySet().parallelStream()
                .filter(e -> e.getValue().getSourceFile().toPath().startsWith(path))
                .map(Map.Entry::getKey)
                .forEach(cache::invalidate);
    }

    private void cacheContainer(String key, ServiceContainer container) {
        // put, putAll and loader misses all pass through here, so a null container is never
        // stored.
        if (container != null) {
            cache.put(key, new CacheEntry(container, baseDir));
        }
    }

    @Override
    public void close() throws IOException {
        watcher.unwatch();
    }
}
