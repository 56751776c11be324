/*
 * Keeps package configs in a Caffeine cache built from the given builder and drops a package's
 * entry when files change on disk. Construction starts the directory watcher if needed. It then
 * watches the package home for folders created or deleted, and gives each existing package folder
 * its own watcher. A folder's watcher invalidates the entry when that folder's descriptor file is
 * created, modified or deleted. Folder watchers are held in packageWatchers so additions and
 * deletions replace or remove the right one, and close unwatches them all along with the home
 * watcher.
 */
package io.toro.martini.ipackage;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.toro.martini.cache.ForwardingCaffeineCache;
import io.toro.martini.endpoint.DirectoryWatcher;
import io.toro.martini.event.FileEvent;
import io.toro.martini.ipackage.fs.PackageLocationResolver;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package config cache that drops a package's entry when the {@link DirectoryWatcher} sees its
 * descriptor created, modified or deleted, or its folder added or removed. It watches the package
 * home and each package folder (not their sub-folders).
 */
final class DirectoryWatcherPackageConfigCacheStrategy extends ForwardingCaffeineCache<String, PackageConfig> implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcherPackageConfigCacheStrategy.class);

    private final DirectoryWatcher directoryWatcher;
    private final PackageLocationResolver packageLocationResolver;
    private final Cache<String, PackageConfig> cache;
    /**
     * Keyed by absolute, normalized folder path, so the key computed on a delete event matches the
     * one stored when the folder was first watched.
     */
    private final Map<Path, DirectoryWatcher.Watcher> packageWatchers = new ConcurrentHashMap<>();
    /**
     * Stays null if creating the home watcher throws; close checks for that.
     */
    private DirectoryWatcher.Watcher homeWatcher;

    DirectoryWatcherPackageConfigCacheStrategy(DirectoryWatcher directoryWatcher, PackageLocationResolver packageLocationResolver,
                                               Caffeine<Object, Object> caffeine) {
        this.directoryWatcher = Objects.requireNonNull(directoryWatcher, "directoryWatcher is null");
        this.packageLocationResolver = Objects.requireNonNull(packageLocationResolver, "packageLocationResolver is null");
        this.cache = Objects.requireNonNull(caffeine, "caffeine is null").build();
        // The cache is assigned before watching starts, so any listener that fires finds it set.
        watchPackageHome();
    }

    @Override
    protected Cache<String, PackageConfig> backingCache() {
        return cache;
    }

    private void watchPackageHome() {
        Path packageHome = packageLocationResolver.getPackageRepositoryDirectory();
        // The watcher service is started before any watcher is created from it.
        directoryWatcher.runIfNotRunning();
        try {
            homeWatcher = directoryWatcher.createWatcher(packageHome.toString(), false,
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
            // The listener is added before existing folders are scanned, so a folder created
            // during the scan is still picked up. A folder seen both ways just has its watcher
            // replaced in watchPackage.
            homeWatcher.addListener(this::onPackageFolderChange);

            // Only directories are watched, and plain files in the package home are skipped. An
            // IOException from either step is logged, and any watchers already created stay in
            // place.
            try (DirectoryStream<Path> folders = Files.newDirectoryStream(packageHome, Files::isDirectory)) {
                for (Path folder : folders) {
                    watchPackage(folder);
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to watch package home '{}': changes to package descriptors on disk will not be seen",
                    packageHome, e);
        }
    }

    private void onPackageFolderChange(Path folder, FileEvent.Action action) {
        // The folder name is used as the package name, which is also the cache key.
        String packageName = folder.getFileName().toString();
        // The isDirectory check skips files created in the package home. Deletes are not checked
        // this way, because the folder no longer exists by then.
        if (FileEvent.Action.ADDED.equals(action) && Files.isDirectory(folder)) {
            watchPackage(folder);
        } else if (FileEvent.Action.DELETED.equals(action)) {
            DirectoryWatcher.Watcher watcher = packageWatchers.remove(folder.toAbsolutePath().normalize());
            if (watcher != null) {
                watcher.unwatch();
            }
        }
        // The entry is invalidated for every home event, so a package whose folder appears or
        // disappears is reloaded on its next lookup.
        cache.invalidate(packageName);
    }

    private void watchPackage(Path folder) {
        Path key = folder.toAbsolutePath().normalize();
        String packageName = folder.getFileName().toString();
        // Only this file name triggers invalidation, so other files in the folder are ignored.
        String descriptor = packageLocationResolver.getPackageDescriptorFile();
        try {
            DirectoryWatcher.Watcher watcher = directoryWatcher.createWatcher(folder.toString(), false,
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            watcher.addListener((path, action) -> {
                if (descriptor.equals(path.getFileName().toString())) {
                    logger.debug("Descriptor of package '{}' {}", packageName, action);
                    cache.invalidate(packageName);
                }
            });
            // put returns any watcher already held for the same folder, and that watcher is
            // unwatched. This keeps at most one active watcher per folder, for example when a
            // folder is seen both at startup and by an ADDED event.
            DirectoryWatcher.Watcher previous = packageWatchers.put(key, watcher);
            if (previous != null) {
                previous.unwatch();
            }
        } catch (IOException e) {
            logger.warn("Unable to watch package folder '{}'", folder, e);
        }
    }

    /**
     * Stops watching; the entries stay.
     */
    @Override
    public void close() {
        // Folder watchers are unwatched before the map is cleared, so none is dropped while still
        // running.
        packageWatchers.values().forEach(DirectoryWatcher.Watcher::unwatch);
        packageWatchers.clear();
        if (homeWatcher != null) {
            homeWatcher.unwatch();
        }
    }
}
