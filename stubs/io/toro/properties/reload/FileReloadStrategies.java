/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties.reload;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.reloading.ReloadingController;

/**
 * Factory of the reload strategies for file-based properties.
 */
public final class FileReloadStrategies {

    private static final ReloadStrategy ALWAYS_CHECK = new ReloadStrategy() {
        @Override
        public void beforeRead(ReloadingController controller) {
            controller.checkForReloading(null);
        }
    };

    private FileReloadStrategies() {
    }

    /**
     * Checks the file for changes before every read.
     */
    public static ReloadStrategy alwaysCheck() {
        return ALWAYS_CHECK;
    }

    /**
     * Checks the file for changes every {@code interval} on the given executor, until the strategy is closed.
     */
    public static ScheduledStrategy scheduled(long interval, TimeUnit unit, ScheduledThreadPoolExecutor executor) {
        return new ScheduledStrategy(interval, unit, executor);
    }
}
