/*
 * An immutable pair of type and name. Its id joins the two with the registry's separator, and
 * equality and hashing use both fields.
 */
package io.toro.martini.ipackage;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;

import java.util.Objects;

/**
 * Names a service group (container) of a package by its type and name. Its {@link #id()}, e.g.
 * "groovy:com.example.Hello", is what a package's service registry looks containers up by and what
 * service permissions are stored under.
 */
public final class ServiceDescriptor {

    private final String type;
    private final String name;

    public ServiceDescriptor(String type, String name) {
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
    }

    /**
     * @return {@code <type>:<name>}
     */
    public String id() {
        // Uses the separator constant of CompositeServiceContainerRegistry, so ids always match
        // the format the registry splits on.
        return type + CompositeServiceContainerRegistry.SEPARATOR + name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceDescriptor)) {
            return false;
        }
        ServiceDescriptor that = (ServiceDescriptor) o;
        // Two descriptors are equal only when both type and name match, consistent with the hash
        // of the same two fields.
        return type.equals(that.type) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }

    @Override
    public String toString() {
        // toString is the id, so logs show the same string that lookups use.
        return id();
    }
}
