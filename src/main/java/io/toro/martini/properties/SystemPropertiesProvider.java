package io.toro.martini.properties;

import io.toro.martini.util.ApplicationUtils;
import io.toro.properties.FileBasedToroPropertiesBuilder;
import io.toro.properties.ToroProperties;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;

/**
 * The runtime's system properties: the file {@code <home>/core/} + {@link #SYSTEM_PROPERTIES_RELATIVE_PATH},
 * checked for changes on every read. One instance per JVM, created on the first {@link #get()}.
 */
public final class SystemPropertiesProvider implements ToroProperties {

    /**
     * Location of the system properties file, relative to the core package folder {@code <home>/core}.
     */
    public static final String SYSTEM_PROPERTIES_RELATIVE_PATH = "conf/properties/system.properties";

    private static SystemPropertiesProvider instance;

    private final FileBasedToroPropertiesBuilder overridePropertiesBuilder;
    private final ToroProperties properties;

    private SystemPropertiesProvider(Path file) {
        this.overridePropertiesBuilder = new FileBasedToroPropertiesBuilder(Objects.requireNonNull(file, "file is null"));
        this.properties = overridePropertiesBuilder.build();
    }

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
    public String getString(String key) {
        return properties.getString(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return properties.getString(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        return properties.getInt(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return properties.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return properties.getLong(key);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return properties.getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key) {
        return properties.getBoolean(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return properties.getBoolean(key, defaultValue);
    }

    @Override
    public Iterator<String> getKeys(String prefix) {
        return properties.getKeys(prefix);
    }

    @Override
    public Object getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public void addEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener) {
        properties.addEventListener(eventType, listener);
    }

    @Override
    public boolean removeEventListener(EventType<ConfigurationEvent> eventType,
                                       EventListener<ConfigurationEvent> listener) {
        return properties.removeEventListener(eventType, listener);
    }
}
