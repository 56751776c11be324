/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

/**
 * The licence client of this JVM. The stand-in has no licence server to ask: {@link #getLicense()} is always
 * null and the licence never changes, so a listener is never called.
 */
public final class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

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
    }
}
