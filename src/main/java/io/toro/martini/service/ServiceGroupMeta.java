/*
 * An immutable pair of a service group type and a name whose text form is built by
 * ServiceDescriptor. toString and getServiceString return the same text. No equals or hashCode is
 * defined, so two instances with the same type and name are different map keys.
 */
package io.toro.martini.service;

import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.ipackage.ServiceDescriptor;

import java.util.Objects;

/**
 * A service group named by its type and name, e.g. (GROOVY, "com.example.Hello").
 */
public final class ServiceGroupMeta {

    private final ServiceGroup.Type serviceGroupType;
    private final String name;

    public ServiceGroupMeta(ServiceGroup.Type serviceGroupType, String name) {
        this.serviceGroupType = Objects.requireNonNull(serviceGroupType, "serviceGroupType is null");
        this.name = Objects.requireNonNull(name, "name is null");
    }

    public ServiceGroup.Type getServiceGroupType() {
        return serviceGroupType;
    }

    public String getName() {
        return name;
    }

    /**
     * @return {@code <type>:<name>}, e.g. "groovy:com.example.Hello"
     */
    public String getServiceString() {
        // The leading part comes from the type's getPrefix, not from the enum constant's name.
        return new ServiceDescriptor(serviceGroupType.getPrefix(), name).id();
    }

    @Override
    public String toString() {
        return getServiceString();
    }
}
