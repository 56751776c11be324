/*
 * Keeps at most one pending entry per key in a concurrent map: debounce creates or replaces that
 * entry from any thread, and a fixed-delay check on the daemon thread removes and runs the entries
 * that are due.
 */
package io.toro.martini.common;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debouncer with a threshold, a waiting time and a checking interval. Every checking interval a
 * daemon thread looks at the pending keys: the last task asked for a key runs once no call for that
 * key came for the threshold, or once the waiting time has passed since the first call of the
 * burst, whichever comes first. Tasks run one after the other on that thread.
 */
public class DefaultDebouncer implements Debouncer {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDebouncer.class);

    private final long thresholdNanos;
    private final long waitingTimeNanos;
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    private static final class Pending {
        final long firstCall;
        final long lastCall;
        final Runnable task;

        Pending(long firstCall, long lastCall, Runnable task) {
            this.firstCall = firstCall;
            this.lastCall = lastCall;
            this.task = task;
        }
    }

    /**
     * Times are held in nanoseconds so they compare directly with System.nanoTime; the first check
     * comes one checking interval after construction, and because the thread is a daemon it never
     * keeps the JVM alive.
     */
    private DefaultDebouncer(long threshold, long waitingTime, long checkingInterval, TimeUnit unit) {
        this.thresholdNanos = unit.toNanos(threshold);
        this.waitingTimeNanos = unit.toNanos(waitingTime);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "debouncer");
            thread.setDaemon(true);
            return thread;
        });
        this.scheduler.scheduleWithFixedDelay(this::check, checkingInterval, checkingInterval, unit);
    }

    /**
     * @param threshold        quiet time after the last call before the task runs
     * @param waitingTime      longest time a task waits after the first call of a burst
     * @param checkingInterval how often the pending tasks are looked at
     */
    public static DefaultDebouncer create(int threshold, int waitingTime, int checkingInterval, TimeUnit unit) {
        return new DefaultDebouncer(threshold, waitingTime, checkingInterval, unit);
    }

    @Override
    public void debounce(String key, Runnable task) {
        Objects.requireNonNull(key, "key is null");
        Objects.requireNonNull(task, "task is null");
        long now = System.nanoTime();
        // A repeated call keeps the burst's firstCall, moves lastCall to now and replaces the
        // task, so only the latest task runs; the fresh Pending instance also matters to the
        // identity-based remove in check.
        pending.merge(key, new Pending(now, now, task),
                (old, added) -> new Pending(old.firstCall, now, task));
    }

    private void check() {
        long now = System.nanoTime();
        for (Iterator<Map.Entry<String, Pending>> iterator = pending.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Pending> entry = iterator.next();
            Pending candidate = entry.getValue();
            // Example with a threshold of 500 ms and a waiting time of 2 s: calls every 100 ms
            // never leave 500 ms of quiet, so the task runs at the first check at or after 2 s
            // from the first call. Differences of nanoTime values are compared, not the raw
            // values, because nanoTime may wrap.
            if (now - candidate.lastCall < thresholdNanos && now - candidate.firstCall < waitingTimeNanos) {
                continue;
            }
            // only the entry seen here is removed: a call that came meanwhile stays pending
            if (pending.remove(entry.getKey(), candidate)) {
                try {
                    candidate.task.run();
                } catch (Throwable e) {
                    logger.error("Debounced task for '{}' failed", entry.getKey(), e);
                }
            }
        }
    }
}
