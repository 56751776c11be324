/*
 * Gives the web layer's view resolvers a fixed position in Spring's ordered resolver chain; the
 * view lookup itself is left to subclasses.
 */
package io.toro.martini.web.spring.mvc.view;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.ViewResolver;

/**
 * Base of the web layer's own view resolvers: their place among the view resolvers. The content type and
 * view name prefixes a subclass passes are not used.
 */
public abstract class ESBViewResolver implements ViewResolver, Ordered {

    private final int order;

    protected ESBViewResolver(String contentType, int order, String[] prefixes) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        // Lower values are asked first.
        return order;
    }
}
