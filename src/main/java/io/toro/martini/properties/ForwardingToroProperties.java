/*
 * Implements every ToroProperties method by calling the same method on the instance that
 * delegate() returns, passing arguments and results through unchanged. A subclass only supplies
 * that instance, and it may override single methods to change their behaviour. delegate() is
 * called afresh on every call, so each method always follows whatever instance the subclass
 * returns at that moment.
 */
package io.toro.martini.properties;

import io.toro.properties.ToroProperties;

import java.util.Iterator;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;

/**
 * Properties that forward every call to {@link #delegate()}.
 */
public abstract class ForwardingToroProperties implements ToroProperties {

    /**
     * Called once for each forwarded call, and the result is never cached here. It must not return
     * null, because every method dereferences the result at once.
     */
    protected abstract ToroProperties delegate();

    @Override
    public String getString(String key) {
        return delegate().getString(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return delegate().getString(key, defaultValue);
    }

    @Override
    public int getInt(String key) {
        return delegate().getInt(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return delegate().getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return delegate().getLong(key);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return delegate().getLong(key, defaultValue);
    }

    @Override
    public boolean getBoolean(String key) {
        return delegate().getBoolean(key);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return delegate().getBoolean(key, defaultValue);
    }

    @Override
    public Iterator<String> getKeys(String prefix) {
        return delegate().getKeys(prefix);
    }

    @Override
    public Object getProperty(String key) {
        return delegate().getProperty(key);
    }

    /**
     * The listener is registered on the current delegate. If delegate() later returns another
     * instance, removeEventListener goes to that instance and may not find the listener.
     */
    @Override
    public void addEventListener(EventType<ConfigurationEvent> eventType, EventListener<ConfigurationEvent> listener) {
        delegate().addEventListener(eventType, listener);
    }

    @Override
    public boolean removeEventListener(EventType<ConfigurationEvent> eventType,
                                       EventListener<ConfigurationEvent> listener) {
        return delegate().removeEventListener(eventType, listener);
    }
}
