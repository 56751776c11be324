/*
 * Collects, from every request-mapping handler mapping in the Spring context, the mappings whose
 * controller class belongs to the configured packages. Spring injects the context before use, and
 * the packages are set separately. Each get() call rescans all mappings, so the result follows
 * what is registered at the time of the call.
 */
package io.toro.martini.web.swagger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

/**
 * The request mappings of the application context whose handler classes lie in (or under) the given Java
 * packages, e.g. the management API controllers.
 */
public class PackageScanningRequestMappingInfoProvider implements RequestMappingInfoProvider, ApplicationContextAware {

    private ApplicationContext applicationContext;
    /**
     * Empty by default, so get() returns an empty map until packages are set.
     */
    private List<String> resourcePackages = Collections.emptyList();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setResourcePackages(List<String> resourcePackages) {
        this.resourcePackages = resourcePackages;
    }

    @Override
    public Map<RequestMappingInfo, HandlerMethod> get() {
        Map<RequestMappingInfo, HandlerMethod> result = new LinkedHashMap<>();
        // The LinkedHashMap keeps mappings in discovery order; a key that two handler mappings
        // share keeps its first position but takes the later handler.
        for (RequestMappingInfoHandlerMapping mapping : applicationContext.getBeansOfType(RequestMappingInfoHandlerMapping.class).values()) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mapping.getHandlerMethods().entrySet()) {
                if (isInResourcePackages(entry.getValue().getBeanType())) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    private boolean isInResourcePackages(Class<?> type) {
        String name = type.getName();
        for (String resourcePackage : resourcePackages) {
            // The appended dot means io.toro.api matches io.toro.api.Foo and io.toro.api.v2.Bar
            // but not io.toro.apix.Foo.
            if (name.startsWith(resourcePackage + ".")) return true;
        }
        return false;
    }
}
