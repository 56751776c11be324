/*
 * Single-method contract through which every runtime event is handed out.
 */
package io.toro.martini.event;

/**
 * Publishes the {@link MartiniEvent}s of the runtime.
 */
public interface MartiniEventPublisher {

    void publish(MartiniEvent event);
}
