/*
 * Supplies the current package object to handler methods that declare a parameter of that type,
 * acting as one of Spring's argument resolvers.
 */
package io.toro.martini.web.spring.mvc.resolver;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Gives a handler method parameter of type {@link MartiniPackage} the package the request is handled for
 * (bound by the per-package interceptors), or null outside a package.
 */
public class ESBHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Parameters declared as MartiniPackage or any subtype of it match.
        return MartiniPackage.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        // The value comes from GroovyMethods, not from the request, container or binder passed in,
        // so it depends only on what GroovyMethods holds when the handler runs.
        return GroovyMethods.getPackage();
    }
}
