package io.toro.martini.invoker;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Applies the access control of a service group (see {@link ServiceSecurityMetadataSource}) before one of its
 * services is invoked over HTTP. A request the rules refuse fails with an {@code AuthenticationException} or
 * {@code AccessDeniedException}, which the security filter chain turns into its answer.
 */
public class ServiceSecurityInterceptor extends AbstractSecurityInterceptor implements HandlerInterceptor {

    private static final String TOKEN_ATTRIBUTE = ServiceSecurityInterceptor.class.getName() + ".token";

    private final ServiceSecurityMetadataSource metadataSource;

    public ServiceSecurityInterceptor(ServiceSecurityMetadataSource metadataSource) {
        this.metadataSource = Objects.requireNonNull(metadataSource, "metadataSource is null");
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        if (handler instanceof ServiceContainer) {
            request.setAttribute(TOKEN_ATTRIBUTE, beforeInvocation(handler));
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        InterceptorStatusToken token = (InterceptorStatusToken) request.getAttribute(TOKEN_ATTRIBUTE);
        request.removeAttribute(TOKEN_ATTRIBUTE);
        finallyInvocation(token);
    }

    @Override
    public Class<?> getSecureObjectClass() {
        return ServiceContainer.class;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return metadataSource;
    }
}
