/*
 * Maps a package's service container to a ServiceGroup summary. The group is tagged with the
 * package name given at construction, and each service is described by its name, parameter list,
 * return type and advanced flag.
 */
package io.toro.martini.web.function;

import io.toro.martini.invocation.ServiceGroup;
import io.toro.martini.invoker.Parameter;
import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainer;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Describes a service container of a package as a {@link ServiceGroup}.
 */
public final class ServiceContainerToServiceGroup implements Function<ServiceContainer, ServiceGroup> {

    private final String packageName;

    public ServiceContainerToServiceGroup(String packageName) {
        this.packageName = Objects.requireNonNull(packageName, "packageName is null");
    }

    @Override
    public ServiceGroup apply(ServiceContainer container) {
        // Services keep the order in which the container's stream yields them.
        List<ServiceGroup.ServiceInfo> services = container.services().stream()
                .map(ServiceContainerToServiceGroup::toServiceInfo)
                .collect(Collectors.toList());
        return new ServiceGroup(packageName, ServiceGroup.Type.of(container.type()), container.name(), services);
    }

    private static ServiceGroup.ServiceInfo toServiceInfo(Service service) {
        // Each parameter is described as its type name, one space, then its name.
        List<String> parameters = service.parameters().stream()
                .map(p -> p.type().getName() + " " + p.name())
                .collect(Collectors.toList());
        Parameter returnType = service.returnType();
        return new ServiceGroup.ServiceInfo(service.name(), parameters,
                returnType == null ? null : returnType.type().getName(), service.isAdvanced());
    }
}
