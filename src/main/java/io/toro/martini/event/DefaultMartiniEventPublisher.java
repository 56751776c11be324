package io.toro.martini.event;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands every published event, on the publishing thread, to each subscribed listener that
 * supports it. A failing listener is logged and the others still get the event.
 */
public class DefaultMartiniEventPublisher implements MartiniEventPublisher, MartiniEventListenerRegistry {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMartiniEventPublisher.class);

    private final Set<MartiniEventListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void subscribe(MartiniEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener is null"));
    }

    @Override
    public void unsubscribe(MartiniEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void publish(MartiniEvent event) {
        Objects.requireNonNull(event, "event is null");
        logger.debug("Publishing {}", event);
        for (MartiniEventListener listener : listeners) {
            try {
                if (listener.supports(event)) {
                    listener.handle(event);
                }
            } catch (Throwable e) {
                logger.error("Martini event listener [{}] failed on {}", listener, event, e);
            }
        }
    }
}
