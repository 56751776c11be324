package io.toro.martini.event;

/**
 * An event of the runtime, published through the {@link MartiniEventPublisher}.
 */
public interface MartiniEvent {
}
