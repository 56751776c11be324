/*
 * Adjusts Spring's exception-handler resolution by clearing, for the failed request, the media
 * types the handler mapping recorded, then delegating unchanged.
 */
package io.toro.martini.web.spring.mvc.resolver;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

/**
 * Spring's {@code @ExceptionHandler} / {@code @ControllerAdvice} resolution, except that the answer of an
 * exception handler is not bound to the media types the failed handler method declared in {@code produces}
 * (e.g. {@code text/plain} or {@code application/octet-stream}): it is negotiated anew, so an error body can
 * be written as JSON, XML or YAML.
 */
public class ESBExceptionHandlerExceptionResolver extends ExceptionHandlerExceptionResolver {

    @Override
    protected ModelAndView doResolveHandlerMethodException(HttpServletRequest request, HttpServletResponse response,
            HandlerMethod handlerMethod, Exception exception) {
        // Removed before delegating because the superclass invokes the exception handler and
        // writes its answer within this call; the attribute stays removed for the rest of the
        // request, and when it was never set the removal does nothing.
        request.removeAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
        return super.doResolveHandlerMethodException(request, response, handlerMethod, exception);
    }
}
