/*
 * Reuses Spring's request parameter resolution under its own class and adds no behaviour, so it
 * can be registered and ordered on its own.
 */
package io.toro.martini.web.spring.mvc.resolver;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.web.method.annotation.RequestParamMethodArgumentResolver;

/**
 * Spring's {@code @RequestParam} resolution, registered among the configuration's own resolvers so that
 * {@code OrderAwareRequestMappingHandlerAdapter} tries it before the built-in ones.
 */
public class ESBRequestParamMethodArgumentResolver extends RequestParamMethodArgumentResolver {

    /**
     * @param beanFactory resolves {@code ${...}} placeholders and {@code #{...}} expressions in default values;
     *                    may be null
     * @param useDefaultResolution whether simple-typed parameters without annotation are treated as request
     *                             parameters too
     */
    public ESBRequestParamMethodArgumentResolver(ConfigurableBeanFactory beanFactory, boolean useDefaultResolution) {
        // Example: with useDefaultResolution true, an unannotated int page parameter is filled
        // from the request parameter page.
        super(beanFactory, useDefaultResolution);
    }
}
