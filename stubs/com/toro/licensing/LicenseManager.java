/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence client of this JVM. The stand-in has no licence server to ask: {@link #getLicense()} is always
 * null and the licence never changes, so listeners are kept but never called.
 */
public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private final List<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * The installed licence: always null, there is never a licence.
     */
    public License getLicense() {
        return null;
    }

    public void addLicenseListener(LicenseListener listener) {
        listeners.add(listener);
    }
}
