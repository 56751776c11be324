/*
 * Fans each package life-cycle event out to all listeners, gathering them afresh on every call so
 * beans and subscriptions added later are seen. Callers run before, process the package, then run
 * after with the outcome; both catch every Throwable from a listener, log it and pass it to the
 * caller's error consumer, so one listener cannot stop the event for the others.
 */
package io.toro.martini.ipackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * Tells the package life-cycle listeners of each event: every {@link PackageLifeCycleListener} bean
 * of the application context this publisher is declared in (in order, see
 * {@link AnnotationAwareOrderComparator}), then the listeners subscribed through
 * {@link PackageLifeCycleEventListenerRegistry}. {@link #before} calls them in that order and
 * {@link #after} in the reverse order, so a listener setting something up before an event is the
 * last to tear it down after. A failing listener is logged and its failure given to the error
 * consumer; the other listeners are still called.
 */
public class PackageLifeCycleEventPublisher implements PackageLifeCycleEventListenerRegistry, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(PackageLifeCycleEventPublisher.class);

    /**
     * Copy-on-write so subscribe can run on one thread while listeners() iterates the list on
     * another.
     */
    private final List<PackageLifeCycleListener> subscribers = new CopyOnWriteArrayList<>();
    /**
     * Set by Spring; while it is null, only the subscribers are told.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void subscribe(PackageLifeCycleListener listener) {
        Objects.requireNonNull(listener, "listener is null");
        // A listener subscribed twice is still called once per event, going by equals.
        if (!subscribers.contains(listener)) {
            subscribers.add(listener);
        }
    }

    public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
                       PackageLifecyleErrorConsumer errorConsumer) {
        for (PackageLifeCycleListener listener : listeners()) {
            try {
                listener.before(martiniPackage, event, errorConsumer);
            } catch (Throwable e) {
                logger.warn("Package life-cycle listener '{}' failed before {} of package '{}'", listener, event,
                        martiniPackage.getName(), e);
                errorConsumer.accept(e);
            }
        }
    }

    public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
                      PackageLifecyleErrorConsumer errorConsumer) {
        // listeners() returns a new list on each call, so reversing it in place touches no shared
        // state; with beans A and B and subscriber C, after calls C, B, A.
        List<PackageLifeCycleListener> listeners = listeners();
        Collections.reverse(listeners);
        for (PackageLifeCycleListener listener : listeners) {
            try {
                listener.after(martiniPackage, event, ex, errorConsumer);
            } catch (Throwable e) {
                logger.warn("Package life-cycle listener '{}' failed after {} of package '{}'", listener, event,
                        martiniPackage.getName(), e);
                errorConsumer.accept(e);
            }
        }
    }

    private List<PackageLifeCycleListener> listeners() {
        List<PackageLifeCycleListener> listeners = new ArrayList<>();
        // The bean lookup runs on every event rather than once, so the listeners follow the
        // context as it is refreshed or closed.
        if (applicationContext != null) {
            try {
                listeners.addAll(applicationContext.getBeansOfType(PackageLifeCycleListener.class).values());
            } catch (IllegalStateException e) {
                // the context is closed or not refreshed: only the subscribers are told
                logger.debug("Unable to look up package life-cycle listener beans", e);
            }
            // Only the beans are sorted, by their order annotations or Ordered; subscribers are
            // appended afterwards in subscription order.
            AnnotationAwareOrderComparator.sort(listeners);
        }
        for (PackageLifeCycleListener subscriber : subscribers) {
            // A subscriber that is also a bean is skipped, so it keeps its sorted place and is
            // called once.
            if (!listeners.contains(subscriber)) {
                listeners.add(subscriber);
            }
        }
        return listeners;
    }
}
