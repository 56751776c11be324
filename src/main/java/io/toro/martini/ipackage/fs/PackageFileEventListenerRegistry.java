/*
 * Subscription side of the event flow; FileSystemEventPublisher implements it alongside
 * publishing.
 */
package io.toro.martini.ipackage.fs;

/**
 * Where {@link FileEventListener}s subscribe to package file events. Subscribing a listener twice
 * registers it once.
 */
public interface PackageFileEventListenerRegistry {

    void subscribe(FileEventListener listener);
}
