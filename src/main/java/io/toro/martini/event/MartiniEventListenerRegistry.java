package io.toro.martini.event;

/**
 * Where {@link MartiniEventListener}s subscribe to {@link MartiniEvent}s. Subscribing a listener
 * twice registers it once.
 */
public interface MartiniEventListenerRegistry {

    void subscribe(MartiniEventListener listener);

    void unsubscribe(MartiniEventListener listener);
}
