/*
 * Bridges package file events to the FileEvent channel. Each event goes first to the delegate
 * publisher. It is then converted to a FileEvent that carries the package name and the single real
 * path.
 */
package io.toro.martini.ipackage.fs;

import io.toro.martini.event.FileEvent;
import io.toro.martini.event.MartiniEventPublisher;

import java.util.Collections;
import java.util.Objects;

/**
 * Publishes a package file event to the package file event listeners and, as a {@link FileEvent},
 * to the {@link MartiniEventPublisher}.
 */
public class LegacySupportedFileSystemPublisher implements PackageFileSystemPublisher {

    private final PackageFileSystemPublisher delegate;
    private final MartiniEventPublisher eventPublisher;

    public LegacySupportedFileSystemPublisher(PackageFileSystemPublisher delegate, MartiniEventPublisher eventPublisher) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    @Override
    public void publish(PackageFileEvent event) {
        // The delegate runs first; if it throws, no FileEvent is published.
        delegate.publish(event);
        eventPublisher.publish(new FileEvent(toAction(event.getAction()), event.getPath().getPackageName(),
                Collections.singletonList(event.getPath().toPath())));
    }

    private static FileEvent.Action toAction(PackageFileEvent.Action action) {
        // CREATE maps to ADDED and DELETE to DELETED. MODIFY reaches MODIFIED through the default
        // branch.
        switch (action) {
            case CREATE:
                return FileEvent.Action.ADDED;
            case DELETE:
                return FileEvent.Action.DELETED;
            default:
                return FileEvent.Action.MODIFIED;
        }
    }
}
