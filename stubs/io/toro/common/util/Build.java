/* Stand-in for the maker's common library (io.toro.common.util.Build): build information of this runtime. */
package io.toro.common.util;

/**
 * Build information, read from the {@code Implementation-Version} of the jar manifest.
 */
public final class Build {

    private static final String UNKNOWN_VERSION = "unknown";

    private Build() {
    }

    /**
     * The runtime's version, or {@code "unknown"} when it does not run from its built jar.
     */
    public static String getVersion() {
        String version = Build.class.getPackage().getImplementationVersion();
        return version == null ? UNKNOWN_VERSION : version;
    }
}
