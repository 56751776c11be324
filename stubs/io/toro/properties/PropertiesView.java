/* Stand-in for the maker's properties library (io.toro.properties): a small working replacement over commons-configuration2. */
package io.toro.properties;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * A read-only {@link Properties} view of {@link ToroProperties}: every lookup reads the current value, so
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
    public Set<String> stringPropertyNames() {
        Set<String> names = new LinkedHashSet<>();
        properties.getKeys("").forEachRemaining(names::add);
        return Collections.unmodifiableSet(names);
    }

    @Override
    public Enumeration<Object> keys() {
        return Collections.enumeration(snapshot().keySet());
    }

    @Override
    public Set<Object> keySet() {
        return snapshot().keySet();
    }

    @Override
    public Collection<Object> values() {
        return snapshot().values();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return snapshot().entrySet();
    }

    @Override
    public int size() {
        return snapshot().size();
    }

    @Override
    public boolean isEmpty() {
        return !properties.getKeys("").hasNext();
    }

    @Override
    public Object put(Object key, Object value) {
        throw new UnsupportedOperationException("read-only view of " + properties);
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("read-only view of " + properties);
    }
}
