/*
 * Declares the Spring beans behind Groovy request mapping: a class-instance provider that resolves
 * compiled classes through SpringInstanceProvider, and the handler mapping factory built with the
 * API prefix and a fixed interceptor chain.
 */
package io.toro.martini.web;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.monitor.TimingHandlerInterceptor;
import io.toro.properties.ToroProperties;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

public class GroovyWebBeanConfig {
    private final ToroProperties systemProperties;

    public GroovyWebBeanConfig(ToroProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    @Bean
    BiFunction<MartiniPackage, PackagePath, Object> defaultClassInstanceProvider() {
        // A new CachingMetadataReaderFactory on the package's class loader is built each time
        // SpringInstanceProvider asks for one, which is once per file, so cached class metadata is
        // not shared between calls.
        Function<MartiniPackage, MetadataReaderFactory> metadataReaderFactoryProvider = martiniPackage
                -> new CachingMetadataReaderFactory(martiniPackage.getClassLoader());
        SpringInstanceProvider provider = new SpringInstanceProvider(metadataReaderFactoryProvider);
        // Binds the package to MartiniPackageSetter for the duration of the lookup and clears it
        // in finally, even if the lookup throws.
        return (martiniPackage, path) -> {
            try {
                GroovyMethods.MartiniPackageSetter.setPackage(martiniPackage);
                return provider.apply(martiniPackage, path);
            } finally {
                GroovyMethods.MartiniPackageSetter.removePackage();
            }
        };
    }

    @Bean
    PackageHandlerMappingFactory groovyPackageHandlerMappingFactory(
            BiFunction<MartiniPackage, PackagePath, Object> springInstanceProvider,
            DynamicRequestMappingSecurityInterceptor dynamicRequestMappingSecurityInterceptor) {
        // The API base path comes from the api.prefix property and defaults to "api".
        String basePath = systemProperties.getString("api.prefix", "api");
        GroovyPackageHandlerMappingFactory factory = new GroovyPackageHandlerMappingFactory(basePath, springInstanceProvider);
        // Shared interceptors run in this order: timing, security, then invocation counting. No
        // package interceptor factories are set on this factory, so getHandlerInterceptors returns
        // exactly this array.
        factory.setHandlerInterceptors(
                TimingHandlerInterceptor.INSTANCE,
                dynamicRequestMappingSecurityInterceptor,
                InvocationCountingInterceptor.INSTANCE);
        return factory;
    }
}
