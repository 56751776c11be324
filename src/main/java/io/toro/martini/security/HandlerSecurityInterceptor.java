/*
 * Runs Spring Security's interceptor steps around MVC handler calls. preHandle calls
 * beforeInvocation for handlers of the secure object class and keeps the returned token on the
 * request. afterCompletion takes the token back off the request and passes it to
 * finallyInvocation. Subclasses only choose the handler class and the metadata source.
 */
package io.toro.martini.security;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Applies the access rules of a metadata source before a handler of the secure object class runs. A request
 * the rules refuse fails with an {@code AuthenticationException} or {@code AccessDeniedException}, which the
 * security filter chain turns into its answer.
 */
public abstract class HandlerSecurityInterceptor extends AbstractSecurityInterceptor implements HandlerInterceptor {

    /**
     * Keyed by the concrete class name, so two subclasses working on the same request keep
     * separate tokens.
     */
    private final String tokenAttribute = getClass().getName() + ".token";
    private final Class<?> secureObjectClass;
    private final SecurityMetadataSource metadataSource;

    protected HandlerSecurityInterceptor(Class<?> secureObjectClass, SecurityMetadataSource metadataSource) {
        this.secureObjectClass = Objects.requireNonNull(secureObjectClass, "secureObjectClass is null");
        this.metadataSource = Objects.requireNonNull(metadataSource, "metadataSource is null");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers of other classes pass unchecked and store no token.
        if (secureObjectClass.isInstance(handler)) {
            request.setAttribute(tokenAttribute, beforeInvocation(handler));
        }
        // A refused request never reaches this line, because beforeInvocation throws instead. So
        // true is returned for every request that continues.
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // For a handler that was not checked the attribute is absent, so the token is null.
        InterceptorStatusToken token = (InterceptorStatusToken) request.getAttribute(tokenAttribute);
        // Removed before finallyInvocation, so the request no longer holds the token.
        request.removeAttribute(tokenAttribute);
        finallyInvocation(token);
    }

    @Override
    public Class<?> getSecureObjectClass() {
        return secureObjectClass;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return metadataSource;
    }
}
