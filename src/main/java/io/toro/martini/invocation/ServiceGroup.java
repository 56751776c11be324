/*
 * Immutable view of one service group: its package, its registry type, its name and the services
 * it offers, with nested types for the type key and for each service. The type's prefix and the
 * group name together form the service string, which getServiceString builds on every call through
 * ServiceDescriptor. Type values serialise to JSON as their prefix.
 */
package io.toro.martini.invocation;

import com.fasterxml.jackson.annotation.JsonValue;

import io.toro.martini.ipackage.ServiceDescriptor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A service group (one service container of a package) as the service-groups API shows it.
 */
public final class ServiceGroup {

    /**
     * The service group types, one per service registry of a package. The prefix is the registry's key, as
     * used in service strings like "groovy:com.example.Hello".
     */
    public enum Type {
        GROOVY("groovy"),
        JAVA("java"),
        CLASS("class"),
        BEAN("bean"),
        GROOVY_EXTENSION("groovy-extension"),
        GLOOP_SERVICE("gloop-service");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        /**
         * Jackson serialises the enum as this value, so JSON shows "groovy-extension" rather than
         * GROOVY_EXTENSION.
         */
        @JsonValue
        public String getPrefix() {
            return prefix;
        }

        /**
         * @param prefix a registry key, e.g. "groovy"
         * @throws IllegalArgumentException when no type has that prefix
         */
        public static Type of(String prefix) {
            // Linear search with exact, case-sensitive matching. "Groovy" and null both fall
            // through to the exception.
            for (Type type : values()) {
                if (type.prefix.equals(prefix)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown service group type '" + prefix + "'");
        }
    }

    /**
     * One service of a group.
     */
    public static final class ServiceInfo {
        private final String name;
        private final List<String> parameters;
        private final String returnType;
        private final boolean advanced;

        public ServiceInfo(String name, List<String> parameters, String returnType, boolean advanced) {
            this.name = Objects.requireNonNull(name, "name is null");
            // The list is wrapped, not copied, so later changes to the caller's list show through.
            // A null list throws NullPointerException.
            this.parameters = Collections.unmodifiableList(parameters);
            // The return type is not checked and may be null.
            this.returnType = returnType;
            this.advanced = advanced;
        }

        /**
         * @return the full service name, as used in qualified service names
         */
        public String getName() {
            return name;
        }

        /**
         * @return the parameters, each as "type name"
         */
        public List<String> getParameters() {
            return parameters;
        }

        public String getReturnType() {
            return returnType;
        }

        public boolean isAdvanced() {
            return advanced;
        }
    }

    private final String packageName;
    private final Type type;
    private final String name;
    private final List<ServiceInfo> services;

    public ServiceGroup(String packageName, Type type, String name, List<ServiceInfo> services) {
        this.packageName = Objects.requireNonNull(packageName, "packageName is null");
        this.type = Objects.requireNonNull(type, "type is null");
        this.name = Objects.requireNonNull(name, "name is null");
        // As in ServiceInfo, services is a read-only view over the caller's list, and a null list
        // is rejected with NullPointerException.
        this.services = Collections.unmodifiableList(services);
    }

    public String getPackageName() {
        return packageName;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * @return {@code <type>:<name>}, the id the group is looked up and secured by
     */
    public String getServiceString() {
        // Built anew on each call. For type JAVA and name "a.Foo" the documented form gives
        // "java:a.Foo".
        return new ServiceDescriptor(type.getPrefix(), name).id();
    }

    public List<ServiceInfo> getServices() {
        return services;
    }
}
