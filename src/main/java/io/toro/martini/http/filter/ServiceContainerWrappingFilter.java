/*
 * Adapts a `ServiceContainer` to the servlet `Filter` contract. The constructor picks one service
 * for each filter lifecycle method, choosing by parameter types first and by name only to break
 * ties. Each `Filter` method then executes its service with an argument map whose keys are the
 * parameter names. Because resolution happens at construction, a container without suitable
 * services fails before `init` is ever called.
 */
package io.toro.martini.http.filter;

import com.google.common.collect.ImmutableMap;

import io.toro.martini.invoker.Service;
import io.toro.martini.invoker.ServiceContainer;
import io.toro.martini.invoker.ServicePredicates;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ServiceContainerWrappingFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(ServiceContainerWrappingFilter.class);
    private final Service init;
    private final Service doFilter;
    private final Service destroy;

    ServiceContainerWrappingFilter(ServiceContainer container) {
        Objects.requireNonNull(container, "null container");

        // The `init` service is found by its single `FilterConfig` parameter; `destroy` is looked
        // up with no parameter types at all.
        this.init = getRequiredService(container, "init", FilterConfig.class);
        this.doFilter = getRequiredService(container, "doFilter", ServletRequest.class, ServletResponse.class, FilterChain.class);
        this.destroy = getRequiredService(container, "destroy");
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Services receive their arguments by name, so these keys must match the services'
        // parameter names.
        init.execute(Collections.singletonMap("filterConfig", filterConfig));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Guava's `ImmutableMap.of` rejects null values, so a null request, response or chain
        // fails here before the service runs.
        doFilter.execute(ImmutableMap.of("request", request,
                                         "response", response,
                                         "chain", chain));
    }

    @Override
    public void destroy() {
        destroy.execute(Collections.emptyMap());
    }

    /**
     * Rules: no type match throws. Exactly one match is returned whatever its name. Several
     * matches return the first, in container order, whose name contains `name` as a case-sensitive
     * substring. Example: for `FilterConfig` matches named `setup` and `initFilter`, `initFilter`
     * is chosen.
     */
    private Service getRequiredService(ServiceContainer container, String name, Class<?>... types) {
        List<Service> matches = container.services()
                                         .stream()
                                         .filter(ServicePredicates.byParameterTypes(types))
                                         .collect(Collectors.toList());

        if (matches.isEmpty()) {
            throw new IllegalArgumentException("Could not find a service that matches the parameters '"
                                                       + Arrays.toString(types) + "'");
        }

        // If there's only one service that matches, it must be the right one
        if (matches.size() == 1) {
            return matches.get(0);
        } else {
            for (Service service : matches) {
                if (service.name().contains(name)) {
                    return service;
                }
            }

            throw new IllegalArgumentException("Found types matching '" + Arrays.toString(types) + "'"
                                                       + ", but none of the them (" + matches + ") contained "
                                                       + "the name '" + name + "'");
        }
    }
}
