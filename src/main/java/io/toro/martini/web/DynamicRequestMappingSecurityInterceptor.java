/*
 * Security interceptor for package request-mapping handler methods, with access rules taken from
 * the given metadata source.
 */
package io.toro.martini.web;

import io.toro.martini.security.HandlerSecurityInterceptor;

import org.springframework.web.method.HandlerMethod;

/**
 * Applies the access rules of {@link MartiniAnnotationSecurityMetadataSource} before a package's request-mapping
 * handler method runs.
 */
public class DynamicRequestMappingSecurityInterceptor extends HandlerSecurityInterceptor {

    public DynamicRequestMappingSecurityInterceptor(MartiniAnnotationSecurityMetadataSource metadataSource) {
        // HandlerMethod is the secured object type, the same type the metadata source reports that
        // it supports.
        super(HandlerMethod.class, metadataSource);
    }
}
