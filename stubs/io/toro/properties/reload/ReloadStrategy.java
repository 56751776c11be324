/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties.reload;

import org.apache.commons.configuration2.reloading.ReloadingController;

/**
 * Decides when file-based properties look at their file again. A strategy triggers a reload by calling
 * {@link ReloadingController#checkForReloading(Object)} on the controller of the properties; the controller
 * reloads only when the file has changed. Both hooks do nothing by default (a strategy that never reloads).
 */
public interface ReloadStrategy {

    /**
     * Called once, when properties using this strategy are created.
     */
    default void start(ReloadingController controller) {
    }

    /**
     * Called before every read of properties using this strategy.
     */
    default void beforeRead(ReloadingController controller) {
    }
}
