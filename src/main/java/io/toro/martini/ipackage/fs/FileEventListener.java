/*
 * Callback invoked once for each published package file event.
 */
package io.toro.martini.ipackage.fs;

/**
 * Receives the {@link PackageFileEvent}s of a {@link PackageFileEventListenerRegistry}.
 */
public interface FileEventListener {

    void onEvent(PackageFileEvent event);
}
