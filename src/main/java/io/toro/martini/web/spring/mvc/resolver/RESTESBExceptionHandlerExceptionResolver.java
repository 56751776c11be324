/*
 * Turns an APIException anywhere in a thrown exception's cause chain into an HTTP error response.
 * resolveException widens the resolver to every handler and passes handlers that are not methods
 * on as null. doResolveHandlerMethodException finds the exception, sets the status and writes the
 * body through the inherited content negotiation manager and message converters. When no converter
 * fits, it falls back to a media type read from the system properties.
 */
package io.toro.martini.web.spring.mvc.resolver;

import io.toro.martini.api.APIException;
import io.toro.properties.ToroProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

/**
 * Answers an {@link APIException} (thrown by a handler, or the cause of what it threw) with the exception's
 * status and the exception as the error body, in the format the request negotiates ({@code ?dataFormat=...}
 * or Accept). When no converter can write that format (e.g. a download asked for octet-stream), the body is
 * written in the default format ({@code default.format}: {@code xml} gives XML, anything else JSON). Other
 * exceptions are left to the next resolvers.
 */
public class RESTESBExceptionHandlerExceptionResolver extends ExceptionHandlerExceptionResolver {
    private static final Logger logger = LoggerFactory.getLogger(RESTESBExceptionHandlerExceptionResolver.class);

    /**
     * Consulted each time an error body is written, not cached.
     */
    private final ToroProperties systemProperties;

    public RESTESBExceptionHandlerExceptionResolver(ToroProperties systemProperties) {
        this.systemProperties = Objects.requireNonNull(systemProperties, "systemProperties is null");
    }

    /**
     * An APIException is answered whatever kind of handler threw it.
     */
    @Override
    protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
        return true;
    }

    /**
     * The handler-method resolution takes the handler as a HandlerMethod; any other handler (a service's) is
     * passed on as none.
     */
    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
            Exception exception) {
        // The superclass treats the handler it gets as a HandlerMethod, so any other object is
        // replaced by null; the exception is still handled because shouldApplyTo always answers
        // true.
        return super.resolveException(request, response, handler instanceof HandlerMethod ? handler : null, exception);
    }

    @Override
    protected ModelAndView doResolveHandlerMethodException(HttpServletRequest request, HttpServletResponse response,
            HandlerMethod handlerMethod, Exception exception) {
        APIException apiException = findApiException(exception);
        // Null means not resolved, so Spring tries the next resolver in its chain.
        if (apiException == null) return null;

        try {
            // The status is set before writing because writing the body commits the response, and
            // later header changes would be ignored.
            response.setStatus(apiException.getApiErrorCode());
            write(apiException, request, response);
            // An empty ModelAndView tells the dispatcher the exception is handled and no view is
            // to be rendered.
            return new ModelAndView();
        } catch (Exception e) {
            logger.warn("Could not write the error body of '{}'", apiException, e);
            // Any failure while writing, including the IllegalStateException raised when no
            // converter fits, is logged and the exception is left to the next resolvers.
            return null;
        }
    }

    private static APIException findApiException(Throwable exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof APIException) return (APIException) t;
            // Stops at an exception that names itself as its cause; e.g. a RuntimeException
            // wrapping an APIException wrapping an IOException yields the APIException in the
            // middle.
            if (t.getCause() == t) break;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void write(APIException body, HttpServletRequest request, HttpServletResponse response) throws Exception {
        List<MediaType> candidates = new ArrayList<>();
        for (MediaType mediaType : getContentNegotiationManager().resolveMediaTypes(new ServletWebRequest(request, response))) {
            if (mediaType.isConcrete()) candidates.add(mediaType);
        }
        // Most specific and highest quality first; e.g. Accept application/xml;q=0.5,
        // application/json tries JSON before XML.
        MediaType.sortBySpecificityAndQuality(candidates);
        // Added after sorting, so the default is always the last candidate, even when it repeats
        // one already in the list.
        candidates.add(defaultMediaType());

        for (MediaType mediaType : candidates) {
            for (HttpMessageConverter<?> converter : getMessageConverters()) {
                // For each candidate in order, the first converter in the configured list that can
                // write an APIException wins.
                if (converter.canWrite(APIException.class, mediaType)) {
                    ServletServerHttpResponse outputMessage = new ServletServerHttpResponse(response);
                    ((HttpMessageConverter<Object>) converter).write(body, mediaType, outputMessage);
                    outputMessage.flush();
                    return;
                }
            }
        }
        throw new IllegalStateException("No converter writes " + candidates);
    }

    private MediaType defaultMediaType() {
        // The comparison is exact and case-sensitive: XML in capitals or a missing value gives
        // JSON.
        return "xml".equals(systemProperties.getString("default.format")) ? MediaType.APPLICATION_XML : MediaType.APPLICATION_JSON;
    }
}
