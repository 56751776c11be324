/*
 * Fan-out publisher that is also the registry listeners subscribe to. Each publish walks a
 * snapshot of the subscribers.
 */
package io.toro.martini.ipackage.fs;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands every {@link PackageFileEvent} to the subscribed {@link FileEventListener}s, on the
 * publishing thread, in subscription order. A failing listener is logged and the others still get
 * the event.
 */
public class FileSystemEventPublisher implements PackageFileSystemPublisher, PackageFileEventListenerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(FileSystemEventPublisher.class);

    /**
     * Copy-on-write set: iteration keeps insertion order and duplicates are ignored. A listener
     * subscribed during a publish only sees later events.
     */
    private final Set<FileEventListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void subscribe(FileEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener is null"));
    }

    @Override
    public void publish(PackageFileEvent event) {
        logger.debug("Publishing {}", event);
        for (FileEventListener listener : listeners) {
            try {
                listener.onEvent(event);
            } catch (Throwable e) {
                logger.error("File event listener [{}] failed on {}", listener, event, e);
            }
        }
    }
}
