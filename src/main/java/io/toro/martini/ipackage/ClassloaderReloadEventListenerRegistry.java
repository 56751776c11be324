/*
 * Keeps subscribed listeners in a copy-on-write set and calls each one synchronously when a reload
 * is published.
 */
package io.toro.martini.ipackage;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where {@link ClassloaderReloadEventListener}s subscribe; also the
 * {@link ClassloaderReloadEventPublisher} that tells them, on the publishing thread. Subscribing a
 * listener twice registers it once; a failing listener is logged and the others are still told.
 */
public class ClassloaderReloadEventListenerRegistry implements ClassloaderReloadEventPublisher {

    private static final Logger logger = LoggerFactory.getLogger(ClassloaderReloadEventListenerRegistry.class);

    /**
     * Copy-on-write lets a listener subscribe during publish without a
     * ConcurrentModificationException; the loop sees the set as it was when publishing began.
     */
    private final Set<ClassloaderReloadEventListener> listeners = new CopyOnWriteArraySet<>();

    public void subscribe(ClassloaderReloadEventListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener is null"));
    }

    @Override
    public void publish(MartiniPackage reloadedPackage) {
        logger.debug("Class loader of '{}' reloaded", reloadedPackage.getName());
        for (ClassloaderReloadEventListener listener : listeners) {
            try {
                listener.onReload(reloadedPackage);
            } catch (Throwable e) {
                logger.error("Class loader reload listener [{}] failed for package '{}'", listener, reloadedPackage.getName(), e);
            }
        }
    }
}
