/*
 * Gives static access to the licence manager's singleton and the licence it holds.
 */
package io.toro.martini.license;

import com.toro.licensing.License;
import com.toro.licensing.LicenseManager;

/**
 * Licence helpers.
 */
public final class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * The installed licence, or null when there is none.
     */
    public static License getLicense() {
        return LicenseManager.getInstance().getLicense();
    }
}
