/*
 * Reuses Spring's request-part resolution unchanged under its own class; parts that are not files
 * are converted with the converters given to the constructor.
 */
package io.toro.martini.web.spring.mvc.resolver;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.servlet.mvc.method.annotation.RequestPartMethodArgumentResolver;

/**
 * Spring's {@code @RequestPart} / multipart file resolution over the configuration's message converters,
 * registered among the configuration's own resolvers so that {@code OrderAwareRequestMappingHandlerAdapter}
 * tries it before the built-in ones.
 */
public class ESBRequestPartMethodArgumentResolver extends RequestPartMethodArgumentResolver {

    public ESBRequestPartMethodArgumentResolver(List<HttpMessageConverter<?>> messageConverters) {
        // The list goes to Spring as is; its order decides which converter reads a part.
        super(messageConverters);
    }
}
