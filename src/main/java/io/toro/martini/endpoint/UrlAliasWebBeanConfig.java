/*
 * Builds a URL alias handler mapping and a deferred trigger factory that wraps it; Spring creates
 * the mapping first because the factory bean takes it as a parameter, and the mapping in turn
 * needs a security interceptor bean.
 */
package io.toro.martini.endpoint;

import io.toro.properties.ToroProperties;

import org.springframework.context.annotation.Bean;

public class UrlAliasWebBeanConfig
{
    private final ToroProperties systemProperties;

    public UrlAliasWebBeanConfig(ToroProperties systemProperties)
    {
        this.systemProperties = systemProperties;
    }

    @Bean
    UrlAliasDeferredTriggerFactory urlAliasDeferredTriggerFactory(UrlAliasHandlerMapping urlAliasHandlerMapping)
    {
        return new UrlAliasDeferredTriggerFactory(urlAliasHandlerMapping);
    }

    @Bean
    UrlAliasHandlerMapping urlAliasHandlerMapping(UrlAliasHandlerSecurityInterceptor urlAliasHandlerSecurityInterceptor)
    {
        // When "api.prefix" is unset, the prefix falls back to "api".
        UrlAliasHandlerMapping mapping =
            new UrlAliasHandlerMapping(systemProperties.getString("api.prefix", "api"));

        // Only the security interceptor is installed, and it replaces any earlier interceptor
        // array.
        mapping.setInterceptors(new Object[]{urlAliasHandlerSecurityInterceptor});
        // Integer.MAX_VALUE - 5 (2147483647 - 5). Mappings with lower order values are tried
        // first, so this one is consulted late.
        mapping.setOrder(Integer.MAX_VALUE - 5);

        return mapping;
    }
}
