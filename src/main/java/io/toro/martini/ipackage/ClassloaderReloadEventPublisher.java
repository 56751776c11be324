/*
 * Single-method hook for announcing that a package's class loader was replaced.
 */
package io.toro.martini.ipackage;

/**
 * Publishes that a package got a new class loader.
 */
public interface ClassloaderReloadEventPublisher {

    void publish(MartiniPackage reloadedPackage);
}
