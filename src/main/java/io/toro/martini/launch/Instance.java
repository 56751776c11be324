/*
 * Covers both the local JVM and a remote instance, so launch code can probe ports and stop either
 * one the same way.
 */
package io.toro.martini.launch;

import java.time.Duration;

/**
 * A runtime instance, as seen from this JVM.
 */
interface Instance {

    /**
     * Whether the instance's ports are free.
     *
     * @throws PortUnavailableException naming the ports that are taken
     */
    void checkAvailable();

    /**
     * Shuts the instance down; {@code timeout} is how long a caller may wait for it.
     */
    void shutdown(Duration timeout);

    /**
     * Zero is each implementation's immediate form: no delay locally, the SHUTDOWN command
     * remotely.
     */
    default void shutdownNow() {
        shutdown(Duration.ZERO);
    }
}
