/*
 * Gives the runtime one shared ToroProperties view of the system properties file in the home
 * path's core folder. The view is built once with a file-based builder, and every read is
 * forwarded to it. get() creates the single instance lazily; the builder is kept so callers can
 * reach it.
 */
package io.toro.martini.properties;

import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.FileBasedToroPropertiesBuilder;
import io.toro.properties.ToroProperties;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The runtime's system properties: the file {@code <home>/core/} + {@link #SYSTEM_PROPERTIES_RELATIVE_PATH},
 * checked for changes on every read. One instance per JVM, created on the first {@link #get()}.
 */
public final class SystemPropertiesProvider extends ForwardingToroProperties {

    /**
     * Location of the system properties file, relative to the core package folder {@code <home>/core}.
     */
    public static final String SYSTEM_PROPERTIES_RELATIVE_PATH = "conf/properties/system.properties";

    /**
     * Read and written only inside the synchronized get(), so the class monitor guards it.
     */
    private static SystemPropertiesProvider instance;

    private final FileBasedToroPropertiesBuilder overridePropertiesBuilder;
    private final ToroProperties properties;

    private SystemPropertiesProvider(Path file) {
        // The properties object is built once here. Every later read goes to this same object
        // through delegate().
        this.overridePropertiesBuilder = new FileBasedToroPropertiesBuilder(Objects.requireNonNull(file, "file is null"));
        this.properties = overridePropertiesBuilder.build();
    }

    /**
     * Synchronized so that concurrent first calls build exactly one instance. The home path is
     * read only on the first call, so a later change to it does not move the file.
     */
    public static synchronized SystemPropertiesProvider get() {
        if (instance == null) {
            instance = new SystemPropertiesProvider(
                    ApplicationUtils.getHomePath().resolve("core").resolve(SYSTEM_PROPERTIES_RELATIVE_PATH));
        }
        return instance;
    }

    /**
     * The builder of the system properties file; its file handler reports every (re)load of the file.
     */
    public FileBasedToroPropertiesBuilder getOverridePropertiesBuilder() {
        return overridePropertiesBuilder;
    }

    @Override
    protected ToroProperties delegate() {
        return properties;
    }
}
