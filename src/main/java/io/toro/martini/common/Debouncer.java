package io.toro.martini.common;

/**
 * Runs a task once for a burst of calls with the same key.
 */
public interface Debouncer {

    /**
     * Asks for the task to run. Calls with the same key that follow each other closely run only
     * the task of the last call, once.
     */
    void debounce(String key, Runnable task);
}
