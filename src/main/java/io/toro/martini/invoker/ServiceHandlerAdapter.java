/*
 * Lets the dispatcher run ServiceHandler objects. For each request it binds the handler's invoke
 * method to a ServletInvocableHandlerMethod, resolves its Map argument through the configured
 * resolvers, and lets the return value handlers write the result. setArgumentResolvers and
 * setMessageConverters may be called in either order, because each one pushes the current
 * converters to every ServiceMethodParameterResolver in the resolver list. Resolvers and handlers
 * live in shared composites that every request reuses.
 */
package io.toro.martini.invoker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.support.DefaultDataBinderFactory;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolverComposite;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.HandlerMethodReturnValueHandlerComposite;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod;

/**
 * Runs {@link ServiceHandler}s the way Spring MVC runs controller methods: the arguments are resolved
 * by the argument resolvers (the first is a {@link ServiceMethodParameterResolver}) and the service's
 * result is written by the return value handlers, as a response body in the negotiated format. The
 * message converters are the ones request bodies are read with.
 */
final class ServiceHandlerAdapter implements HandlerAdapter {

    /**
     * Looked up once; handle binds it to whichever handler object each request brings.
     */
    private static final Method INVOKE = ReflectionUtils.findMethod(ServiceHandler.class, "invoke", Map.class);

    private final HandlerMethodArgumentResolverComposite argumentResolvers = new HandlerMethodArgumentResolverComposite();
    private final HandlerMethodReturnValueHandlerComposite returnValueHandlers = new HandlerMethodReturnValueHandlerComposite();
    /**
     * Kept next to the composite so that later converter changes can reach the resolvers.
     */
    private List<HandlerMethodArgumentResolver> argumentResolverList = Collections.emptyList();
    private List<HttpMessageConverter<?>> messageConverters = Collections.emptyList();

    void setArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Clearing first makes a second call replace the resolvers instead of adding to them.
        this.argumentResolvers.clear();
        this.argumentResolvers.addResolvers(argumentResolvers);
        this.argumentResolverList = argumentResolvers;
        passMessageConverters();
    }

    void setReturnValueHandlers(List<HandlerMethodReturnValueHandler> returnValueHandlers) {
        // Each call appends to the handlers already added; nothing is cleared.
        this.returnValueHandlers.addHandlers(returnValueHandlers);
    }

    void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = Objects.requireNonNull(messageConverters, "messageConverters is null");
        passMessageConverters();
    }

    private void passMessageConverters() {
        // Only resolvers of this type take converters; all others are left unchanged.
        for (HandlerMethodArgumentResolver resolver : argumentResolverList) {
            if (resolver instanceof ServiceMethodParameterResolver) {
                ((ServiceMethodParameterResolver) resolver).setMessageConverters(messageConverters);
            }
        }
    }

    @Override
    public boolean supports(Object handler) {
        return handler instanceof ServiceHandler;
    }

    @Override
    public ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Created per request, since the handler object differs from request to request.
        ServletInvocableHandlerMethod method = new ServletInvocableHandlerMethod(handler, INVOKE);
        method.setHandlerMethodArgumentResolvers(argumentResolvers);
        method.setHandlerMethodReturnValueHandlers(returnValueHandlers);
        // A binder factory with no initializer, so binders get no extra setup.
        method.setDataBinderFactory(new DefaultDataBinderFactory(null));
        method.setParameterNameDiscoverer(new DefaultParameterNameDiscoverer());

        ServletWebRequest webRequest = new ServletWebRequest(request, response);
        ModelAndViewContainer mavContainer = new ModelAndViewContainer();
        // Resolves the Map argument, calls ServiceHandler.invoke, and passes its result to the
        // return value handlers.
        method.invokeAndHandle(webRequest, mavContainer);

        // Set when a return value handler has already written the response, for example as a
        // response body, so no view is rendered.
        if (mavContainer.isRequestHandled()) {
            return null;
        }
        ModelAndView modelAndView = new ModelAndView(mavContainer.getViewName(), mavContainer.getModel());
        // When the container holds a View object rather than a view name, that object is put on
        // the ModelAndView.
        if (!mavContainer.isViewReference()) {
            modelAndView.setView((View) mavContainer.getView());
        }
        return modelAndView;
    }

    @Override
    public long getLastModified(HttpServletRequest request, Object handler) {
        // Returning -1 means last-modified checks are not supported, so every request is processed
        // in full.
        return -1;
    }
}
