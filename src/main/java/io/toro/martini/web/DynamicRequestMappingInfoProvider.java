/*
 * Collects the request mappings of every package's handler mappings held by the
 * PackageHandlerMappingProvider into one new map per call, for consumers such as Swagger
 * documentation.
 */
package io.toro.martini.web;

import io.toro.martini.web.swagger.RequestMappingInfoProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

/**
 * The request mappings that packages currently serve (e.g. Groovy classes under {@code /api}), as held by
 * the {@link PackageHandlerMappingProvider}.
 */
public class DynamicRequestMappingInfoProvider implements RequestMappingInfoProvider {

    private final PackageHandlerMappingProvider provider;

    public DynamicRequestMappingInfoProvider(PackageHandlerMappingProvider provider) {
        this.provider = Objects.requireNonNull(provider, "provider is null");
    }

    @Override
    public Map<RequestMappingInfo, HandlerMethod> get() {
        Map<RequestMappingInfo, HandlerMethod> result = new LinkedHashMap<>();
        // Iterates every package's list; handler mappings that are not RequestMappingInfo-based
        // have no request mappings to offer and are skipped.
        for (List<HandlerMapping> mappings : provider.getPackageHandlerMappings().values()) {
            for (HandlerMapping mapping : mappings) {
                if (mapping instanceof RequestMappingInfoHandlerMapping) {
                    // Because of putAll, when two mappings hold an equal RequestMappingInfo, the
                    // one met later replaces the earlier entry in the result.
                    result.putAll(((RequestMappingInfoHandlerMapping) mapping).getHandlerMethods());
                }
            }
        }
        return result;
    }
}
