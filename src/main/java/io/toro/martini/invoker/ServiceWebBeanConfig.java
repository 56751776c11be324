/*
 * Wires the web side of service invocation. It provides a handler mapping factory rooted at the
 * invoke path with its interceptors, and a handler adapter that reuses the standard Spring MVC
 * adapter's setup with a service-parameter resolver added in front.
 */
package io.toro.martini.invoker;

import io.toro.martini.monitor.TimingHandlerInterceptor;
import io.toro.martini.web.InvocationCountingInterceptor;
import io.toro.martini.web.PackageHandlerMappingFactory;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class ServiceWebBeanConfig {
    private static final String BASE_URL = "/invoke";
    private ToroProperties systemProperties;

    public ServiceWebBeanConfig(ToroProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    @Bean
    PackageHandlerMappingFactory invocableServiceHandlerMappingFactory(
            ServiceSecurityInterceptor serviceSecurityInterceptor) {
        ServiceHandlerMappingFactory factory = new ServiceHandlerMappingFactory(BASE_URL);
        // The interceptors are registered in this order: timing, then security, then invocation
        // counting.
        factory.setHandlerInterceptors(
                TimingHandlerInterceptor.INSTANCE,
                serviceSecurityInterceptor,
                InvocationCountingInterceptor.INSTANCE
        );
        return factory;
    }

    @Bean
    ServiceHandlerAdapter serviceHandlerAdapter(RequestMappingHandlerAdapter originalAdapter) {
        ServiceHandlerAdapter adapter = new ServiceHandlerAdapter();

        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();
        // Adding the service resolver ahead of the copied ones puts it first in the list the
        // adapter consults.
        resolvers.add(serviceMethodParameterResolver());
        resolvers.addAll(originalAdapter.getArgumentResolvers());
        adapter.setArgumentResolvers(Collections.unmodifiableList(resolvers));

        adapter.setReturnValueHandlers(originalAdapter.getReturnValueHandlers());
        adapter.setMessageConverters(originalAdapter.getMessageConverters());

        return adapter;
    }

    @Bean
    ServiceMethodParameterResolver serviceMethodParameterResolver() {
        // The default format is read from the properties on each call of the supplier rather than
        // once at startup.
        return new ServiceMethodParameterResolver(
                () -> systemProperties.getString("default.format"));
    }
}
