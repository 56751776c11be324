/*
 * Guards the HTTP invocation of services by passing the inherited interceptor ServiceContainer as
 * the secured object type, and the metadata source that supplies each container's rules.
 */
package io.toro.martini.invoker;

import io.toro.martini.security.HandlerSecurityInterceptor;

/**
 * Applies the access control of a service group (see {@link ServiceSecurityMetadataSource}) before one of its
 * services is invoked over HTTP.
 */
public class ServiceSecurityInterceptor extends HandlerSecurityInterceptor {

    public ServiceSecurityInterceptor(ServiceSecurityMetadataSource metadataSource) {
        super(ServiceContainer.class, metadataSource);
    }
}
