package io.toro.martini.event;

/**
 * An event of the runtime, published through the {@link MartiniEventPublisher} to the
 * {@link MartiniEventListener}s.
 */
public interface MartiniEvent {
}
