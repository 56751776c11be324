/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * A {@link Properties} view of {@link ToroProperties} for reading: every lookup reads the current value, so
 * reloaded values show through. Values are the properties' string values.
 */
public final class PropertiesView extends Properties {

    private static final long serialVersionUID = 1L;

    private final transient ToroProperties properties;

    public PropertiesView(ToroProperties properties) {
        this.properties = Objects.requireNonNull(properties, "properties is null");
    }

    @Override
    public String getProperty(String key) {
        return properties.getString(key);
    }

    @Override
    public Object get(Object key) {
        return key instanceof String ? properties.getString((String) key) : null;
    }

    @Override
    public boolean containsKey(Object key) {
        return key instanceof String && properties.getProperty((String) key) != null;
    }

    @Override
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(keySet());
    }

    @Override
    public Set<Object> keySet() {
        Set<Object> keys = new LinkedHashSet<>();
        properties.getKeys("").forEachRemaining(keys::add);
        return Collections.unmodifiableSet(keys);
    }
}
