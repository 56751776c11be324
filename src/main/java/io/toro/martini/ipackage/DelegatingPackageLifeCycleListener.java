/*
 * Turns package life-cycle callbacks into published events. before publishes an Event with done
 * false and no exception. after publishes one with done true and whatever exception it was given,
 * which may be null. The error consumer passed to both callbacks is not used, so publishing is
 * this listener's only effect.
 */
package io.toro.martini.ipackage;

import io.toro.martini.event.MartiniEvent;
import io.toro.martini.event.MartiniEventPublisher;

import java.util.Objects;

/**
 * Publishes every package life-cycle event, before and after, as an {@link Event} through the
 * runtime's event publisher.
 */
final class DelegatingPackageLifeCycleListener implements PackageLifeCycleListener {

    private final MartiniEventPublisher eventPublisher;

    DelegatingPackageLifeCycleListener(MartiniEventPublisher eventPublisher) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher is null");
    }

    @Override
    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
                       PackageLifecyleErrorConsumer errorConsumer) {
        eventPublisher.publish(new Event(martiniPackage.getName(), event, false, null));
    }

    @Override
    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
                      PackageLifecyleErrorConsumer errorConsumer) {
        // ex is passed through unchanged, and toString adds the failure part only when it is
        // non-null.
        eventPublisher.publish(new Event(martiniPackage.getName(), event, true, ex));
    }

    /**
     * A package life-cycle event is about to happen (done false) or has happened.
     */
    public static final class Event implements MartiniEvent {

        private final String packageName;
        private final PackageLifecycleEventType type;
        private final boolean done;
        private final Throwable exception;

        Event(String packageName, PackageLifecycleEventType type, boolean done, Throwable exception) {
            this.packageName = packageName;
            this.type = type;
            this.done = done;
            this.exception = exception;
        }

        @Override
        public String toString() {
            // For example, done true, type T, name 'a' and no exception render as
            // PackageLifecycleEvent{after T of 'a'}.
            return "PackageLifecycleEvent{" + (done ? "after " : "before ") + type + " of '" + packageName + "'"
                    + (exception == null ? "" : " failed: " + exception) + "}";
        }
    }
}
