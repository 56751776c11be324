/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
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

    private Map<Object, Object> snapshot() {
        Map<Object, Object> values = new LinkedHashMap<>();
        properties.getKeys("").forEachRemaining(key -> values.put(key, properties.getString(key)));
        return Collections.unmodifiableMap(values);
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
        return Collections.enumeration(snapshot().keySet());
    }

    @Override
    public Set<Object> keySet() {
        return snapshot().keySet();
    }
}
