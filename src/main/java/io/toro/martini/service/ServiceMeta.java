/*
 * Only from builds instances, and toString renders them again from the group's service string plus
 * the service name. Parsing splits the text at the first type separator and the first "#"; the
 * type text is turned into a ServiceGroup.Type and the rest becomes a ServiceGroupMeta and a
 * service name.
 */
package io.toro.martini.service;

import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.invoker.CompositeServiceContainerRegistry;

import java.util.Objects;

/**
 * A qualified service name: {@code <type>:<group name>#<service name>}, where the service name is the
 * full name a service reports (for a method, its generic string), e.g.
 * {@code groovy:com.example.Greeter#public java.lang.String com.example.Greeter.greet(java.lang.String)}.
 */
public final class ServiceMeta {

    public static final String SERVICE_SEPARATOR = "#";

    private final ServiceGroupMeta serviceGroup;
    private final String serviceName;

    private ServiceMeta(ServiceGroupMeta serviceGroup, String serviceName) {
        this.serviceGroup = serviceGroup;
        this.serviceName = serviceName;
    }

    /**
     * @throws IllegalArgumentException when the text is not a qualified service name of a known type
     */
    public static ServiceMeta from(String qualifiedName) {
        Objects.requireNonNull(qualifiedName, "qualifiedName is null");
        // Traced on "groovy:com.example.Greeter#greet": typeEnd is 6 and groupEnd is 26, giving
        // type "groovy", group "com.example.Greeter" and service "greet".
        int typeEnd = qualifiedName.indexOf(CompositeServiceContainerRegistry.SEPARATOR);
        // The first "#" ends the group, so a group name can hold no "#"; later "#" characters stay
        // in the service name.
        int groupEnd = qualifiedName.indexOf(SERVICE_SEPARATOR);
        // Rejects an empty or missing type (typeEnd 0 or -1), an empty group, a missing "#" or one
        // before the type separator (groupEnd at or below typeEnd + 1), and an empty service name
        // ("#" last).
        if (typeEnd <= 0 || groupEnd <= typeEnd + 1 || groupEnd == qualifiedName.length() - 1) {
            throw new IllegalArgumentException("'" + qualifiedName + "' is not a qualified service name of the form "
                    + "'<type>" + CompositeServiceContainerRegistry.SEPARATOR + "<group>" + SERVICE_SEPARATOR + "<service>'");
        }
        ServiceGroup.Type type = ServiceGroup.Type.of(qualifiedName.substring(0, typeEnd));
        String groupName = qualifiedName.substring(typeEnd + 1, groupEnd);
        // Everything after the first "#" is kept as is, including the spaces and parentheses of a
        // method's generic string.
        String serviceName = qualifiedName.substring(groupEnd + 1);
        return new ServiceMeta(new ServiceGroupMeta(type, groupName), serviceName);
    }

    public ServiceGroupMeta getServiceGroup() {
        return serviceGroup;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String toString() {
        return serviceGroup.getServiceString() + SERVICE_SEPARATOR + serviceName;
    }
}
