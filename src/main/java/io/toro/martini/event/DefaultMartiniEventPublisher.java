/*
 * Implements publishing as a single debug log line built from the event's toString.
 */
package io.toro.martini.event;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs every published event at debug level. Nothing in the build listens to these events (their
 * listener, the event WebSocket publisher, is out of the build), so logging is all publishing does.
 */
public class DefaultMartiniEventPublisher implements MartiniEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMartiniEventPublisher.class);

    @Override
    public void publish(MartiniEvent event) {
        // A null event fails with NullPointerException at once, even when debug logging is off.
        Objects.requireNonNull(event, "event is null");
        logger.debug("Publishing {}", event);
    }
}
