/*
 * Supplies a new, unmodifiable one-entry header map on every call, reading the build version each
 * time.
 */
package io.toro.martini.launch;

import io.toro.common.util.Build;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Headers sent with the licence client's requests: the runtime's version.
 */
final class LicenseCallbackRequestHeaderSupplier implements Supplier<Map<String, String>> {

    static final String VERSION_HEADER = "X-Runtime-Version";

    @Override
    public Map<String, String> get() {
        return Collections.singletonMap(VERSION_HEADER, Build.getVersion());
    }
}
