/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

/**
 * Told when the licence manager's state changes. With the stand-in it never changes.
 */
@FunctionalInterface
public interface LicenseListener {

    void licenseChanged(LicenseEvent event);
}
