/*
 * Represents the running JVM as a single enum constant that never reports busy ports and stops the
 * process from a background thread.
 */
package io.toro.martini.launch;

import java.time.Duration;

/**
 * This JVM's runtime instance.
 */
enum LocalInstance implements Instance {

    THIS;

    /**
     * Nothing to check: this instance is the running JVM itself.
     */
    @Override
    public void checkAvailable() {
    }

    /**
     * Exits this JVM (its shutdown hooks run) from a new thread after {@code timeout}, so the caller returns at
     * once.
     */
    @Override
    public void shutdown(Duration timeout) {
        Thread exit = new Thread(() -> {
            try {
                Thread.sleep(timeout.toMillis());
            } catch (InterruptedException e) {
                // The interrupt flag is restored, but the exit still happens: an interrupt only
                // ends the wait early.
                Thread.currentThread().interrupt();
            }
            System.exit(0);
        }, "martini-shutdown");
        exit.start();
    }
}
