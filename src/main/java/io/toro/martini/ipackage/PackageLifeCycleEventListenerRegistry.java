/*
 * Subscription side of PackageLifeCycleEventPublisher, for listeners that are not beans of its
 * application context.
 */
package io.toro.martini.ipackage;

/**
 * Where listeners outside the root context (for example in a web context) subscribe to package
 * life-cycle events.
 */
public interface PackageLifeCycleEventListenerRegistry {

    void subscribe(PackageLifeCycleListener listener);
}
