/*
 * Sink for PackageFileEvents; PackagePath calls it after each successful write or delete.
 */
package io.toro.martini.ipackage.fs;

/**
 * Publishes the changes made through {@link PackagePath}s.
 */
public interface PackageFileSystemPublisher {

    void publish(PackageFileEvent event);
}
