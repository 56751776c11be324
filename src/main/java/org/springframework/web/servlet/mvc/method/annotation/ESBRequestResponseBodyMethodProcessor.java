/*
 * Overrides body reading to fill in a missing Content-Type before the normal converter read. When
 * the request has none, negotiatedMediaType asks the content negotiation manager for the request's
 * preferred types, and the first concrete one is set on the wrapped request's headers. After that,
 * the superclass read and the required-body check run as usual.
 */
package org.springframework.web.servlet.mvc.method.annotation;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.context.request.NativeWebRequest;

/**
 * {@code @RequestBody} / {@code @ResponseBody} processing as Spring's, except that a request body sent
 * without a Content-Type is read in the format the request negotiates ({@code ?dataFormat=...}, Accept, or
 * the configured default format) instead of being refused.
 */
public class ESBRequestResponseBodyMethodProcessor extends RequestResponseBodyMethodProcessor {

    /**
     * Kept here for negotiatedMediaType; the same manager is also handed to the superclass
     * constructor.
     */
    private final ContentNegotiationManager contentNegotiationManager;

    public ESBRequestResponseBodyMethodProcessor(List<HttpMessageConverter<?>> converters,
            ContentNegotiationManager contentNegotiationManager) {
        super(converters, contentNegotiationManager);
        this.contentNegotiationManager = contentNegotiationManager;
    }

    @Override
    protected <T> Object readWithMessageConverters(NativeWebRequest webRequest, MethodParameter parameter, Type paramType)
            throws IOException, HttpMediaTypeNotSupportedException, HttpMessageNotReadableException {
        HttpServletRequest servletRequest = webRequest.getNativeRequest(HttpServletRequest.class);
        // The header is changed on this wrapper, not on the servlet request. The same wrapper is
        // passed to the read below, so the converters see the type filled in here.
        ServletServerHttpRequest inputMessage = new ServletServerHttpRequest(servletRequest);

        if (inputMessage.getHeaders().getContentType() == null) {
            MediaType negotiated = negotiatedMediaType(webRequest);
            if (negotiated != null) {
                inputMessage.getHeaders().setContentType(negotiated);
            }
        }

        // This superclass overload takes the message itself and chooses a converter by the
        // message's content type.
        Object arg = readWithMessageConverters(inputMessage, parameter, paramType);
        // A missing or empty body yields null, and that fails only when checkRequired says the
        // parameter must have a body.
        if (arg == null && checkRequired(parameter)) {
            throw new HttpMessageNotReadableException("Required request body is missing: " +
                    parameter.getExecutable().toGenericString(), inputMessage);
        }
        return arg;
    }

    private MediaType negotiatedMediaType(NativeWebRequest webRequest) {
        try {
            for (MediaType mediaType : contentNegotiationManager.resolveMediaTypes(webRequest)) {
                if (mediaType.isConcrete()) return mediaType;
            }
        } catch (HttpMediaTypeNotAcceptableException e) {
            // an unknown dataFormat value: the body stays without a type and is refused as before
        }
        return null;
    }
}
