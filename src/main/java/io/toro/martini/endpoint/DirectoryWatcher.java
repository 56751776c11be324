/*
 * Keeps one WatchKey per watched folder, with maps between keys, folders and the union of event
 * kinds registered on each folder; those maps and the WatchService are guarded by lock. The
 * delivery loop takes keys, resolves each event to a full path, registers newly created
 * sub-folders for recursive watchers and fans the event out to every watcher covering the folder.
 * Unwatching cancels keys that no watcher covers any more, and closing shuts the service, which
 * also ends the loop.
 */
package io.toro.martini.endpoint;

import io.toro.martini.event.FileEvent;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches folders of the default file system with one {@link WatchService} and one daemon thread
 * shared by all {@link Watcher}s. A recursive watcher also watches the sub-folders, including the
 * ones created later. Listeners are called on the watcher thread.
 */
public class DirectoryWatcher implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(DirectoryWatcher.class);

    /**
     * Told about a change below a watched folder.
     */
    public interface Listener {

        /**
         * @param path   the file or folder that changed
         * @param action what happened to it
         */
        void onChange(Path path, FileEvent.Action action) throws Throwable;
    }

    /**
     * The watch of one folder (and, when recursive, its sub-folders).
     */
    public final class Watcher {

        private final Path root;
        private final boolean recursive;
        private final Set<WatchEvent.Kind<?>> kinds;
        /**
         * Copy-on-write lists let the watcher thread iterate over listeners and watchers without
         * the lock while others are added or removed.
         */
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        private Watcher(Path root, boolean recursive, Set<WatchEvent.Kind<?>> kinds) {
            this.root = root;
            this.recursive = recursive;
            this.kinds = kinds;
        }

        public void addListener(Listener listener) {
            listeners.add(Objects.requireNonNull(listener, "listener is null"));
        }

        /**
         * Stops this watch; folders that no other watcher covers are no longer watched.
         */
        public void unwatch() {
            DirectoryWatcher.this.unwatch(this);
        }

        boolean covers(Path directory) {
            // Path.startsWith compares whole name elements, so a recursive root /a/b covers /a/b/c
            // but not /a/bc; a non-recursive watcher covers only its root, so events from
            // sub-folders never reach it.
            return recursive ? directory.startsWith(root) : directory.equals(root);
        }

        void notify(Path path, WatchEvent.Kind<?> kind) {
            // Kinds the watcher did not ask for are dropped here, such as the ENTRY_CREATE added
            // to recursive registrations or kinds another watcher merged onto the same folder.
            if (!kinds.contains(kind)) {
                return;
            }
            FileEvent.Action action = toAction(kind);
            for (Listener listener : listeners) {
                // A failing listener is logged and skipped, so the remaining listeners and the
                // watcher thread carry on.
                try {
                    listener.onChange(path, action);
                } catch (Throwable e) {
                    logger.error("Directory watch listener [{}] failed on {} of '{}'", listener, action, path, e);
                }
            }
        }
    }

    private final Object lock = new Object();
    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();
    /**
     * keyDirectories and directoryKeys are kept as inverses of each other, and directoryKinds
     * holds the full set of kinds registered on each folder; all three change only under lock.
     */
    private final Map<WatchKey, Path> keyDirectories = new HashMap<>();
    private final Map<Path, WatchKey> directoryKeys = new HashMap<>();
    private final Map<Path, Set<WatchEvent.Kind<?>>> directoryKinds = new HashMap<>();

    private WatchService watchService;
    private Thread thread;
    private volatile boolean closed;

    /**
     * Starts watching a folder; events reach the watcher's listeners once {@link #runIfNotRunning()}
     * has been called.
     *
     * @param directory the folder to watch
     * @param recursive whether the sub-folders are watched too
     * @param kinds     the kinds of change to report (create, modify, delete)
     */
    public Watcher createWatcher(String directory, boolean recursive, WatchEvent.Kind<?>... kinds) throws IOException {
        // Absolute normalized roots match the paths that events are built from, which covers
        // compares against.
        Path root = Paths.get(directory).toAbsolutePath().normalize();
        Set<WatchEvent.Kind<?>> watchedKinds = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(kinds)));
        Watcher watcher = new Watcher(root, recursive, watchedKinds);

        synchronized (lock) {
            if (closed) {
                throw new IOException("Directory watcher is closed");
            }
            if (watchService == null) {
                // The service is created lazily and kept for the watcher's lifetime, so every key
                // belongs to the same service.
                watchService = FileSystems.getDefault().newWatchService();
            }
            // The watcher is listed only after registration returns, so a registration that throws
            // leaves it out of the event fan-out.
            register(watcher, root);
            watchers.add(watcher);
        }
        logger.debug("Watching '{}' (recursive: {}) for {}", root, recursive, watchedKinds);
        return watcher;
    }

    /**
     * Starts the thread that delivers the changes, unless it is running already.
     */
    public void runIfNotRunning() {
        synchronized (lock) {
            // A delivery thread that has ended is replaced by a new one, and after close nothing
            // starts.
            if (closed || (thread != null && thread.isAlive())) {
                return;
            }
            if (watchService == null) {
                try {
                    watchService = FileSystems.getDefault().newWatchService();
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to create a watch service", e);
                }
            }
            thread = new Thread(this::run, "directory-watcher");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            closed = true;
            watchers.clear();
            keyDirectories.clear();
            directoryKeys.clear();
            directoryKinds.clear();
            if (watchService != null) {
                // Closing the service wakes the delivery thread blocked in take with
                // ClosedWatchServiceException, which ends that thread.
                watchService.close();
            }
        }
    }

    private void run() {
        WatchService service;
        synchronized (lock) {
            // The service is read once; it is never replaced after creation, so the loop uses it
            // without the lock.
            service = watchService;
        }
        while (!closed) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }

            Path directory;
            synchronized (lock) {
                directory = keyDirectories.get(key);
            }
            // A key with no folder, for instance one just cancelled by unwatch, is drained and
            // reset without reporting anything.
            if (directory != null) {
                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        logger.warn("Some changes in '{}' were lost (overflow)", directory);
                        continue;
                    }
                    // The event context is a name relative to the key's folder, so resolving it
                    // gives the full path handed to the listeners.
                    handle(directory.resolve((Path) event.context()), directory, event.kind());
                }
            } else {
                key.pollEvents();
            }

            // reset returns false once the key is invalid, for example when its folder was deleted
            // or the key was cancelled, and the folder's entries are then dropped.
            if (!key.reset()) {
                synchronized (lock) {
                    Path removed = keyDirectories.remove(key);
                    if (removed != null) {
                        directoryKeys.remove(removed);
                        directoryKinds.remove(removed);
                    }
                }
            }
        }
    }

    private void handle(Path path, Path directory, WatchEvent.Kind<?> kind) {
        for (Watcher watcher : watchers) {
            if (!watcher.covers(directory)) {
                continue;
            }
            // A new sub-folder is registered before the listeners hear of it, and register walks
            // it, so folders already made inside it are covered too.
            if (watcher.recursive && kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(path)) {
                try {
                    synchronized (lock) {
                        // The watcher may have been unwatched, or the whole object closed, since
                        // the unlocked iteration began; registering then would bring its folders
                        // back.
                        if (!closed && watchers.contains(watcher)) {
                            register(watcher, path);
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Unable to watch new folder '{}'", path, e);
                }
            }
            watcher.notify(path, kind);
        }
    }

    /**
     * Registers the folder (and its sub-folders for a recursive watcher). A folder already
     * registered keeps one key that reports the kinds of every watcher on it. Called with the lock.
     */
    private void register(Watcher watcher, Path start) throws IOException {
        Set<WatchEvent.Kind<?>> kinds = new HashSet<>(watcher.kinds);
        if (watcher.recursive) {
            // new sub-folders must be seen to be watched
            kinds.add(StandardWatchEventKinds.ENTRY_CREATE);
        }

        List<Path> directories;
        if (watcher.recursive) {
            try (Stream<Path> stream = Files.walk(start)) {
                directories = stream.filter(Files::isDirectory).collect(Collectors.toList());
            }
        } else {
            directories = Collections.singletonList(start);
        }

        for (Path directory : directories) {
            Set<WatchEvent.Kind<?>> merged = new HashSet<>(kinds);
            // Registering a folder again on the same service returns its existing key, with the
            // new kinds replacing the old ones, so the kinds of the other watchers on that folder
            // are merged in first.
            merged.addAll(directoryKinds.getOrDefault(directory, Collections.emptySet()));
            WatchKey key = directory.register(watchService, merged.toArray(new WatchEvent.Kind<?>[0]));
            keyDirectories.put(key, directory);
            directoryKeys.put(directory, key);
            directoryKinds.put(directory, merged);
        }
    }

    private void unwatch(Watcher watcher) {
        synchronized (lock) {
            watchers.remove(watcher);
            List<Path> uncovered = new ArrayList<>();
            for (Path directory : directoryKeys.keySet()) {
                // Folders still covered by another watcher keep their key and their merged kinds,
                // including those of the removed watcher; notify filters those out.
                if (watchers.stream().noneMatch(w -> w.covers(directory))) {
                    uncovered.add(directory);
                }
            }
            for (Iterator<Path> iterator = uncovered.iterator(); iterator.hasNext(); ) {
                Path directory = iterator.next();
                WatchKey key = directoryKeys.remove(directory);
                directoryKinds.remove(directory);
                if (key != null) {
                    keyDirectories.remove(key);
                    key.cancel();
                }
            }
        }
        logger.debug("Stopped watching '{}'", watcher.root);
    }

    private static FileEvent.Action toAction(WatchEvent.Kind<?> kind) {
        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            return FileEvent.Action.ADDED;
        }
        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            return FileEvent.Action.DELETED;
        }
        // Any other kind maps to MODIFIED; OVERFLOW never gets here, because the delivery loop
        // skips it.
        return FileEvent.Action.MODIFIED;
    }
}
