/*
 * Caches service containers keyed by namespace and invalidates them on package file events from
 * the registry it subscribes to when constructed. Only MODIFY and DELETE events count, and only
 * when the event has no relative path or one starting with "code". A directory change drops every
 * key that starts with the directory's namespace. A file change drops the key built from the
 * file's path.
 */
package io.toro.martini.invoker;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.ipackage.fs.FileEventListener;
import io.toro.martini.ipackage.fs.PackageFileEvent;
import io.toro.martini.ipackage.fs.PackageFileEventListenerRegistry;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.ipackage.fs.util.NamespaceUtils;

import java.util.Objects;
import java.util.Optional;

final class FileEventListeningServiceContainerCache
        extends ForwardingCache
        implements FileEventListener {

    private final PackageFileEventListenerRegistry eventRegistry;
    private final Cache<String, ServiceContainer> cache;

    FileEventListeningServiceContainerCache(PackageFileEventListenerRegistry eventRegistry,
                                            Cache<String, ServiceContainer> cache) {
        this.eventRegistry = Objects.requireNonNull(eventRegistry, "eventRegistry is null");
        this.cache = Objects.requireNonNull(cache, "cache is null");

        // Subscribes in the constructor, so invalidation is active as soon as the instance exists.
        eventRegistry.subscribe(this);
    }

    @VisibleForTesting
    PackageFileEventListenerRegistry getEventRegistry() {
        return eventRegistry;
    }

    @Override
    Cache<String, ServiceContainer> delegate() {
        return cache;
    }

    @Override
    public void onEvent(PackageFileEvent event) {
        PackageFileEvent.Action action = event.getAction();

        if (PackageFileEvent.Action.MODIFY.equals(action) || PackageFileEvent.Action.DELETE.equals(action)) {
            PackagePath path = event.getPath();
            Optional<String> relativePath = path.getRelativePath();

            // only changes under the package's code directory matter
            if (relativePath.isPresent() && !relativePath.get().startsWith("code")) {
                return;
            }

            // A directory change cannot be matched to a single key, so it falls through to the
            // prefix scan.
            if (NamespaceUtils.isDirectory(path.toPath())) {
                invalidateDirectory(path);
                return;
            }

            // The file's namespace is the key to drop; if no such key is cached, invalidate does
            // nothing.
            cache.invalidate(NamespaceUtils.create(event.getPath()));
        }
    }

    private void invalidateDirectory(PackagePath path) {
        Optional<String> relativePath = path.getRelativePath();

        // A directory event without a relative path invalidates nothing.
        if (relativePath.isPresent()) {
            String rootNamespace = NamespaceUtils.create(path);
            // This is a plain string prefix test over all keys currently cached.
            cache.asMap().keySet().stream()
                    .filter(key -> key.startsWith(rootNamespace))
                    .forEach(cache::invalidate);
        }
    }

    /**
     * Builds the cache with no size or expiry limit, so entries leave only through invalidation.
     */
    public static FileEventListeningServiceContainerCache create(PackageFileEventListenerRegistry eventRegistry) {
        return new FileEventListeningServiceContainerCache(eventRegistry, Caffeine.newBuilder().build());
    }

}
