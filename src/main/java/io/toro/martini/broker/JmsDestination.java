/*
 * Immutable value for a queue or topic that is identified by its type and name. It owns the
 * qualified-name format, which Destination reuses through the package-private static helper.
 */
package io.toro.martini.broker;

import java.util.Locale;
import java.util.Objects;

/**
 * A JMS queue or topic a package declares in its descriptor.
 */
public final class JmsDestination {

    public enum Type {
        QUEUE,
        TOPIC
    }

    private final Type type;
    private final String name;

    private JmsDestination(Type type, String name) {
        // A null type or name fails at creation, so every instance has both.
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public static JmsDestination create(Type type, String name) {
        return new JmsDestination(type, name);
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the destination's type and name, for example {@code queue://orders}
     */
    public String qualifiedName() {
        return qualifiedName(type, name);
    }

    static String qualifiedName(Type type, String name) {
        return type.name().toLowerCase(Locale.ENGLISH) + "://" + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JmsDestination that = (JmsDestination) o;
        // A case-sensitive name match, so queue Orders and queue orders are different
        // destinations.
        return type == that.type && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        return qualifiedName();
    }
}
