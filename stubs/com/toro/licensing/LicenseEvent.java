/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

/**
 * A change of the licence manager's state, named by its key (e.g. {@code "license"}).
 */
public final class LicenseEvent {

    private final String key;

    LicenseEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
