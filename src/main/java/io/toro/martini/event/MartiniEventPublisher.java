package io.toro.martini.event;

/**
 * Publishes {@link MartiniEvent}s to the listeners of the runtime.
 */
public interface MartiniEventPublisher {

    void publish(MartiniEvent event);
}
