/*
 * Wraps each change to a stored package config in an Event and hands it to the
 * MartiniEventPublisher; PackageConfigEventPublishingRepository calls publish after each save and
 * after each delete the delegate reports.
 */
package io.toro.martini.ipackage;

import io.toro.martini.event.MartiniEvent;
import io.toro.martini.event.MartiniEventPublisher;

import java.util.Objects;

/**
 * Publishes the creation, change and deletion of stored package configs as {@link Event}s through
 * the runtime's event publisher.
 */
public class PackageConfigEventPublisher {

    public enum EventType {
        CREATED,
        UPDATED,
        DELETED
    }

    private final MartiniEventPublisher eventPublisher;

    public PackageConfigEventPublisher(MartiniEventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    public void publish(EventType type, PackageConfig config) {
        eventPublisher.publish(new Event(type, config));
    }

    /**
     * A stored package config was created, changed or deleted.
     */
    public static final class Event implements MartiniEvent {

        private final EventType type;
        private final PackageConfig config;

        /**
         * Package-private, so Events are made only through publish; both arguments must be
         * non-null, which toString relies on.
         */
        Event(EventType type, PackageConfig config) {
            this.type = Objects.requireNonNull(type, "type is null");
            this.config = Objects.requireNonNull(config, "config is null");
        }

        @Override
        public String toString() {
            // For example an UPDATED event of package 'orders' reads PackageConfigEvent{UPDATED
            // 'orders'}.
            return "PackageConfigEvent{" + type + " '" + config.getName() + "'}";
        }
    }
}
