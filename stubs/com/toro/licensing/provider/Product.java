/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing.provider;

import java.util.Objects;

/**
 * The product a licence is asked for: its name and version.
 */
public final class Product {

    private final String name;
    private final String version;

    public Product(String name, String version) {
        this.name = Objects.requireNonNull(name, "name is null");
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
