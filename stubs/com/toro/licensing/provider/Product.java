/* Stand-in for the licence server client library: always refuses (there is never a licence). */
package com.toro.licensing.provider;

/**
 * The product a licence is asked for. The stand-in asks no licence server, so the name and version are
 * not kept.
 */
public final class Product {

    public Product(String name, String version) {
    }
}
