/*
 * Immutable pair of destination type and name that Jackson reads and writes through the annotated
 * factory and accessors. It can also be built from a descriptor's JmsDestination. Equality and
 * hashing use both fields. Its text form is the qualified name that JmsDestination formats.
 */
package io.toro.martini.broker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A JMS destination as the package API shows and takes it: {@code {"type": "QUEUE", "name": "orders"}}.
 */
public final class Destination {

    private final JmsDestination.Type type;
    private final String name;

    private Destination(JmsDestination.Type type, String name) {
        // A null type or name fails here, so JSON missing either field cannot produce a
        // Destination.
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
    }

    @JsonCreator
    public static Destination create(@JsonProperty("type") JmsDestination.Type type, @JsonProperty("name") String name) {
        return new Destination(type, name);
    }

    public static Destination create(JmsDestination destination) {
        // Copies only the type and name from the descriptor's destination.
        return new Destination(destination.getType(), destination.getName());
    }

    @JsonProperty("type")
    public JmsDestination.Type type() {
        return type;
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    /**
     * @return the destination's type and name, for example {@code queue://orders}
     */
    public String qualifiedName() {
        return JmsDestination.qualifiedName(type, name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares by exact class, so a Destination never equals a JmsDestination with the same
        // values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Destination that = (Destination) o;
        // The name comparison is case-sensitive.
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
