/*
 * Tracks one State per key in a HashMap guarded by its own monitor. debounce records each call and
 * arms a one-shot timer. The timer's check either re-arms for the remaining wait or hands the task
 * to the worker pool. When the task ends, the running flag is cleared and the key is either
 * re-armed for a renewed request or dropped, so at most one timer is armed and one task runs per
 * key.
 */
package io.toro.martini.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debouncer that never runs two tasks of one key at the same time. A task runs after a quiet delay
 * since the last call of its key, at the latest the maximum wait after the first call. A call made
 * while the key's task is running renews it: the last task asked for runs again once the running
 * one has ended. Tasks of different keys run in parallel, on up to the given number of daemon
 * threads.
 */
public final class ProcessRenewingDebouncer implements Debouncer {

    private static final Logger logger = LoggerFactory.getLogger(ProcessRenewingDebouncer.class);

    private final long delayNanos;
    private final long maxWaitNanos;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService workers;
    private final Map<String, State> states = new HashMap<>();

    private static final class State {
        Runnable task;
        long firstCall;
        long lastCall;
        /**
         * requested means a call arrived since the task was last taken, scheduled means a timer
         * check is pending, and running means a task of this key is executing.
         */
        boolean requested;
        boolean scheduled;
        boolean running;
    }

    private ProcessRenewingDebouncer(int maxThreads, long maxWait, long delay, TimeUnit unit) {
        this.delayNanos = unit.toNanos(delay);
        this.maxWaitNanos = unit.toNanos(maxWait);
        ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, daemonThreads("debouncer-timer"));
        timer.setRemoveOnCancelPolicy(true);
        this.scheduler = timer;
        // With no core threads and a SynchronousQueue, each task gets a new or idle thread up to
        // maxThreads; beyond that, CallerRunsPolicy runs the task on the calling thread, which is
        // the timer thread, so other keys' checks wait until it ends.
        this.workers = new ThreadPoolExecutor(0, maxThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                daemonThreads("debouncer-worker"), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * @param maxThreads the most tasks (of different keys) running at once
     * @param maxWait    longest time a task waits after the first call of a burst
     * @param delay      quiet time after the last call before the task runs
     */
    public static Debouncer create(int maxThreads, long maxWait, long delay, TimeUnit unit) {
        return new ProcessRenewingDebouncer(maxThreads, maxWait, delay, unit);
    }

    @Override
    public void debounce(String key, Runnable task) {
        Objects.requireNonNull(key, "key is null");
        Objects.requireNonNull(task, "task is null");
        long now = System.nanoTime();
        synchronized (states) {
            State state = states.computeIfAbsent(key, k -> new State());
            state.task = task;
            state.lastCall = now;
            if (!state.requested) {
                state.requested = true;
                state.firstCall = now;
            }
            // While a task runs or a check is armed, only the recorded fields change; the pending
            // check, or the end of the running task, picks them up.
            if (!state.running && !state.scheduled) {
                schedule(key, state, delayNanos);
            }
        }
    }

    /**
     * Called with the lock held.
     */
    private void schedule(String key, State state, long delay) {
        state.scheduled = true;
        // A delay that has already passed comes out negative and is clamped to zero, so the check
        // runs at once.
        scheduler.schedule(() -> check(key), Math.max(0L, delay), TimeUnit.NANOSECONDS);
    }

    private void check(String key) {
        Runnable task;
        synchronized (states) {
            State state = states.get(key);
            if (state == null) {
                return;
            }
            state.scheduled = false;
            if (!state.requested || state.running) {
                return;
            }
            long now = System.nanoTime();
            long quietUntil = state.lastCall + delayNanos;
            long deadline = state.firstCall + maxWaitNanos;
            // Subtracting before comparing keeps this test right across nanoTime wraparound.
            // Example with a delay of 1 s and a maxWait of 5 s: calls at 0 s and 0.8 s put
            // quietUntil at 1.8 s, so the check at 1 s re-arms for 0.8 s.
            if (now - quietUntil < 0 && now - deadline < 0) {
                schedule(key, state, Math.min(quietUntil - now, deadline - now));
                return;
            }
            task = state.task;
            state.requested = false;
            state.running = true;
        }
        // The task is started outside the lock, so a long task never blocks debounce calls.
        workers.execute(() -> run(key, task));
    }

    private void run(String key, Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            logger.error("Debounced task for '{}' failed", key, e);
        } finally {
            synchronized (states) {
                State state = states.get(key);
                // The state cannot be missing here, since it is removed only in this block and the
                // running flag kept it in the map.
                state.running = false;
                if (state.requested) {
                    // renewed while running: run the latest task again after the quiet delay
                    schedule(key, state, state.lastCall + delayNanos - System.nanoTime());
                } else {
                    states.remove(key);
                }
            }
        }
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
