/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import java.util.Iterator;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;

/**
 * Read access to a set of properties. Getters without a default follow commons-configuration2: a missing
 * key gives {@code null} for {@link #getString(String)} and {@link #getProperty(String)}, and a
 * {@link java.util.NoSuchElementException} for the primitive getters. For the primitive getters with a default, a
 * key with an empty value ({@code https.port=}) counts as unset and gives the default.
 */
public interface ToroProperties {

    String getString(String key);

    String getString(String key, String defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * Keys equal to {@code prefix} or starting with {@code prefix + "."}; an empty or null prefix gives every key.
     */
    Iterator<String> getKeys(String prefix);

    Object getProperty(String key);

    /**
     * Registers a listener for changes of single properties (e.g. {@link ConfigurationEvent#SET_PROPERTY},
     * {@link ConfigurationEvent#CLEAR_PROPERTY}).
     */
    void addEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener);

    boolean removeEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener);
}
