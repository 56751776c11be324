/*
 * Creates one HandlerMapping per package that turns invoke URLs into ServiceHandler objects. On
 * each request the mapping splits the path after the base URL into a group and an optional service
 * name, looks the group up in the package's registry, and keeps the services whose full name or
 * method name matches. Whenever any step finds nothing, it returns null so other mappings can try.
 * The application context must be set before create is called, since every mapping goes through
 * bean initialization.
 */
package io.toro.martini.invoker;

import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.web.PackageHandlerMappingFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.handler.AbstractHandlerMapping;

/**
 * Builds, per package, the mapping of service invocations over HTTP:
 * {@code <baseUrl>/<type>:<container name>[/<service>]}, e.g. {@code /invoke/groovy:com.example.Hello} for a
 * script or {@code /invoke/groovy:com.example.Greeter/greet} for a method. The container is looked up in
 * the package's service registry when the request comes; the service part is a service's full name or its
 * method name, and may be left out when the container has one service. Requests naming nothing the package
 * has are left to other mappings.
 */
final class ServiceHandlerMappingFactory implements PackageHandlerMappingFactory, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(ServiceHandlerMappingFactory.class);

    private final String baseUrl;
    private ApplicationContext applicationContext;
    /**
     * By default no interceptors are attached.
     */
    private HandlerInterceptor[] handlerInterceptors = new HandlerInterceptor[0];

    ServiceHandlerMappingFactory(String baseUrl) {
        this.baseUrl = Objects.requireNonNull(baseUrl, "baseUrl is null");
    }

    void setHandlerInterceptors(HandlerInterceptor... handlerInterceptors) {
        this.handlerInterceptors = handlerInterceptors;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public HandlerMapping create(MartiniPackage martiniPackage) {
        ServiceHandlerMapping mapping = new ServiceHandlerMapping(baseUrl, martiniPackage);
        // The cast passes the array's elements as the interceptors.
        mapping.setInterceptors((Object[]) handlerInterceptors);
        // runs the mapping's context callbacks, which adapt the interceptors
        applicationContext.getAutowireCapableBeanFactory().initializeBean(mapping, null);
        return mapping;
    }

    static final class ServiceHandlerMapping extends AbstractHandlerMapping {
        private final String prefix;
        private final MartiniPackage martiniPackage;

        ServiceHandlerMapping(String baseUrl, MartiniPackage martiniPackage) {
            // The trailing slash keeps the base URL itself and longer paths out: with a base of
            // "/invoke", the path "/invokeAll/x" does not start with "/invoke/".
            this.prefix = baseUrl + "/";
            this.martiniPackage = Objects.requireNonNull(martiniPackage, "martiniPackage is null");
        }

        @Override
        protected Object getHandlerInternal(HttpServletRequest request) {
            String path = getUrlPathHelper().getLookupPathForRequest(request);
            if (!path.startsWith(prefix)) {
                return null;
            }

            // Worked example: "/invoke/groovy:com.example.Greeter/greet" leaves
            // "groovy:com.example.Greeter/greet". The first slash is at index 26, so the group is
            // "groovy:com.example.Greeter" and the service name is "greet".
            String rest = path.substring(prefix.length());
            int slash = rest.indexOf('/');
            String group = slash < 0 ? rest : rest.substring(0, slash);
            // A trailing slash, as in "groovy:x/", gives no service name, the same as having no
            // slash. Any further slashes stay inside the service name.
            String serviceName = slash < 0 || slash == rest.length() - 1 ? null : rest.substring(slash + 1);
            int separator = group.indexOf(CompositeServiceContainerRegistry.SEPARATOR);
            // A group with no separator, or one that starts with it (an empty type part), is not a
            // service URL.
            if (separator <= 0) {
                return null;
            }

            ServiceContainer container;
            try {
                // The registry is looked up with the whole group, type part included.
                container = martiniPackage.getServiceContainerRegistry().container(group).orElse(null);
            } catch (RuntimeException e) {
                ServiceHandlerMappingFactory.logger.warn("Could not look up '{}' in package '{}'", group, martiniPackage.getName(), e);
                return null;
            }
            if (container == null) {
                return null;
            }

            List<Service> services = new ArrayList<>(container.services());
            List<Service> candidates;
            if (serviceName == null) {
                // only a container of one service (e.g. a script) may be invoked without naming it
                candidates = services.size() == 1 ? services : Collections.emptyList();
            } else {
                // Overloads can all match one method name, e.g. "greet" matches both greet(String)
                // and greet(String, String). ServiceHandler then picks among them by the argument
                // names.
                candidates = services.stream()
                        .filter(s -> serviceName.equals(s.name()) || serviceName.equals(methodName(s.name())))
                        .collect(Collectors.toList());
            }
            if (candidates.isEmpty()) {
                return null;
            }
            // The type is the text before the first separator, and the name is the text from the
            // next character on.
            return new ServiceHandler(group.substring(0, separator), group.substring(separator + 1), container, candidates);
        }

        /**
         * @return the method name of a service name like "public java.lang.String a.Foo.greet(java.lang.String)"
         */
        private static String methodName(String serviceName) {
            // The cut at the parenthesis comes first because parameter type names also contain
            // dots. A name without a parenthesis keeps only what follows its last dot.
            int parenthesis = serviceName.indexOf('(');
            String head = parenthesis < 0 ? serviceName : serviceName.substring(0, parenthesis);
            return head.substring(head.lastIndexOf('.') + 1);
        }
    }
}
