/*
 * Builds the Map argument of ServiceHandler.invoke. It first reads a body into a map, unless there
 * is none or it is form data, and then lays the request parameters over it. The result is a
 * LinkedHashMap, so body fields keep their order ahead of new parameter names. Converters come
 * through setMessageConverters, which the adapter calls; until then the list is empty, and any
 * non-form body raises HttpMediaTypeNotSupportedException.
 */
package io.toro.martini.invoker;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.util.StringUtils;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves the arguments of an invoked service ({@link ServiceHandler#invoke(Map)}) from the request: the
 * fields of a request body (read with the message converters as a map; a body without a content type is
 * read in the configured default format, e.g. "json"), then the request parameters (a parameter given
 * once is a String, one given several times a List of Strings), which win over body fields of the same
 * name. Form and multipart bodies arrive as request parameters.
 */
final class ServiceMethodParameterResolver implements HandlerMethodArgumentResolver {

    /**
     * A supplier, so the default format is read again on every request.
     */
    private final Supplier<String> defaultFormat;
    private List<HttpMessageConverter<?>> messageConverters = Collections.emptyList();

    /**
     * @param defaultFormat the format of bodies without a content type: a media type, or a subtype of
     *                      "application" like "json" or "xml"
     */
    ServiceMethodParameterResolver(Supplier<String> defaultFormat) {
        this.defaultFormat = Objects.requireNonNull(defaultFormat, "defaultFormat is null");
    }

    void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = Objects.requireNonNull(messageConverters, "messageConverters is null");
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Claims only the Map parameter of ServiceHandler methods; every other parameter is left
        // to other resolvers.
        return parameter.getDeclaringClass() == ServiceHandler.class && Map.class == parameter.getParameterType();
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) throws Exception {
        HttpServletRequest request = webRequest.getNativeRequest(HttpServletRequest.class);
        // A mutable copy, because the request parameters are put into it next.
        Map<String, Object> arguments = new LinkedHashMap<>(readBody(request));
        request.getParameterMap().forEach((name, values) ->
                arguments.put(name, values.length == 1 ? values[0] : java.util.Arrays.asList(values)));
        return arguments;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readBody(HttpServletRequest request) throws IOException, HttpMediaTypeNotSupportedException {
        // A body is assumed when the length is positive or a Transfer-Encoding header exists. An
        // unknown length of -1 with no such header counts as no body.
        boolean hasBody = request.getContentLengthLong() > 0 || request.getHeader("Transfer-Encoding") != null;
        if (!hasBody) {
            return Collections.emptyMap();
        }

        // A missing or blank content type falls back to the configured default format.
        MediaType contentType = StringUtils.hasText(request.getContentType())
                ? MediaType.parseMediaType(request.getContentType())
                : defaultMediaType();
        // The servlet container exposes form fields as request parameters, so the body adds
        // nothing here.
        if (MediaType.APPLICATION_FORM_URLENCODED.includes(contentType) || MediaType.MULTIPART_FORM_DATA.includes(contentType)) {
            return Collections.emptyMap();
        }

        for (HttpMessageConverter<?> converter : messageConverters) {
            // The first converter that can read a Map for this content type wins, so the order of
            // the list decides.
            if (converter.canRead(Map.class, contentType)) {
                // The request is wrapped so that the converter sees the chosen content type,
                // including the default one when the request sent none.
                Object body = ((HttpMessageConverter<Object>) converter).read(Map.class, new ServletServerHttpRequest(request) {
                    @Override
                    public org.springframework.http.HttpHeaders getHeaders() {
                        org.springframework.http.HttpHeaders headers = new org.springframework.http.HttpHeaders();
                        // The original headers are copied and then only the content type is
                        // overridden.
                        headers.putAll(super.getHeaders());
                        headers.setContentType(contentType);
                        return headers;
                    }
                });
                // A null result becomes an empty map. The cast is unchecked, so the map is used as
                // the converter built it.
                return body == null ? Collections.emptyMap() : (Map<String, Object>) body;
            }
        }
        // Reached only when no converter can read a Map of this content type.
        throw new HttpMediaTypeNotSupportedException("A service can not read a body of type '" + contentType + "'");
    }

    private MediaType defaultMediaType() {
        String format = defaultFormat.get();
        // A blank format or "default", in any case, means JSON.
        if (!StringUtils.hasText(format) || "default".equalsIgnoreCase(format)) {
            return MediaType.APPLICATION_JSON;
        }
        // Worked example: "xml" becomes "application/xml", "JSON" becomes "application/json", and
        // "text/csv" is used as it is. Only bare subtypes are lowercased. Text that does not parse
        // makes parseMediaType throw.
        return MediaType.parseMediaType(format.contains("/") ? format : "application/" + format.toLowerCase());
    }
}
