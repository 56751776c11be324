/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties.reload;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.reloading.ReloadingController;

/**
 * Checks the file for changes at a fixed interval on a shared executor. Closing it cancels the checks.
 */
public final class ScheduledStrategy implements ReloadStrategy, Closeable {

    private final long interval;
    private final TimeUnit unit;
    private final ScheduledExecutorService executor;
    private final List<ScheduledFuture<?>> checks = new ArrayList<>();

    ScheduledStrategy(long interval, TimeUnit unit, ScheduledExecutorService executor) {
        this.interval = interval;
        this.unit = Objects.requireNonNull(unit, "unit is null");
        this.executor = Objects.requireNonNull(executor, "executor is null");
    }

    @Override
    public synchronized void start(ReloadingController controller) {
        checks.add(executor.scheduleWithFixedDelay(() -> controller.checkForReloading(null), interval, interval, unit));
    }

    @Override
    public synchronized void close() {
        checks.forEach(check -> check.cancel(false));
        checks.clear();
    }
}
