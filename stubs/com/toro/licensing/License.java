/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing;

import java.util.Properties;

/**
 * A licence as the licence server would issue it. The stand-in issues none: nothing can create an instance.
 */
public final class License {

    private final Properties properties;
    private final boolean free;

    private License() {
        throw new UnsupportedOperationException("The licence server stand-in issues no licence");
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean isFree() {
        return free;
    }
}
