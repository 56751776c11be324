/*
 * A static MachineName starts out returning an empty string and is replaced from the bean supplier
 * each time an instance is constructed.
 */
package io.toro.martini.tracker;

import io.toro.martini.context.BeanSupplier;

public final class TrackerUtils {

	private static MachineName MACHINE_NAME = () -> "";

	public TrackerUtils() {
		MACHINE_NAME = BeanSupplier.of(MachineName.class).get();
	}

	@Deprecated
	public static String getTrackerMachineName() {
		return MACHINE_NAME.get();
	}

}
