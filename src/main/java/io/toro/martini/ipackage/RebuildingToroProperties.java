/*
 * Wraps a replaceable delegate and forwards every read to whichever delegate is current. Each
 * listener added through this object is also recorded, so rebuild can move it from the old
 * delegate to the new one. Listener changes and rebuild are synchronized with one another, so a
 * listener cannot be added halfway through a swap. Reads are not synchronized and depend on the
 * volatile field instead.
 */
package io.toro.martini.ipackage;

import io.toro.martini.properties.ForwardingToroProperties;
import io.toro.properties.ToroProperties;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;

/**
 * Properties that read through to a delegate which {@link #rebuild()} replaces with a fresh one
 * from the supplier. Event listeners follow the delegate: they are moved to the new one.
 */
final class RebuildingToroProperties extends ForwardingToroProperties {

    private final Supplier<ToroProperties> supplier;
    /**
     * One entry per add call, duplicates included, so rebuild replays exactly what was registered.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that unsynchronized reads through delegate() and toString see the delegate most
     * recently installed by rebuild.
     */
    private volatile ToroProperties delegate;

    RebuildingToroProperties(ToroProperties delegate, Supplier<ToroProperties> supplier) {
        this.delegate = Objects.requireNonNull(delegate, "delegate is null");
        this.supplier = Objects.requireNonNull(supplier, "supplier is null");
    }

    synchronized void rebuild() {
        ToroProperties previous = delegate;
        // If the supplier throws or returns null, nothing has been moved yet: the old delegate
        // stays in place with all its listeners.
        ToroProperties next = Objects.requireNonNull(supplier.get(), "rebuilt properties are null");
        for (Registration registration : registrations) {
            // Listeners are moved, not copied, so changes that still reach the old delegate no
            // longer notify them.
            previous.removeEventListener(registration.eventType, registration.listener);
            next.addEventListener(registration.eventType, registration.listener);
        }
        // The new delegate is published only after it holds every listener, so readers never see a
        // delegate that is missing one.
        delegate = next;
    }

    @Override
    protected ToroProperties delegate() {
        return delegate;
    }

    @Override
    public synchronized void addEventListener(EventType<ConfigurationEvent> eventType,
                                              EventListener<ConfigurationEvent> listener) {
        registrations.add(new Registration(eventType, listener));
        delegate.addEventListener(eventType, listener);
    }

    @Override
    public synchronized boolean removeEventListener(EventType<ConfigurationEvent> eventType,
                                                    EventListener<ConfigurationEvent> listener) {
        // Removes every matching record, duplicates included. The result reports only what the
        // current delegate returned.
        registrations.removeIf(r -> r.eventType.equals(eventType) && r.listener.equals(listener));
        return delegate.removeEventListener(eventType, listener);
    }

    @Override
    public String toString() {
        return "RebuildingToroProperties[" + delegate + "]";
    }

    private static final class Registration {

        private final EventType<ConfigurationEvent> eventType;
        private final EventListener<ConfigurationEvent> listener;

        private Registration(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener) {
            this.eventType = eventType;
            this.listener = listener;
        }
    }
}
