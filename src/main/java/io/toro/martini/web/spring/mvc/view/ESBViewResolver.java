package io.toro.martini.web.spring.mvc.view;

import java.util.Objects;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.ViewResolver;

/**
 * Base of the web layer's own view resolvers: the content type of the views they make, their place among
 * the view resolvers, and the view name prefixes they are meant for.
 */
public abstract class ESBViewResolver implements ViewResolver, Ordered {

    private final String contentType;
    private final int order;
    private final String[] prefixes;

    protected ESBViewResolver(String contentType, int order, String[] prefixes) {
        this.contentType = Objects.requireNonNull(contentType, "contentType is null");
        this.order = order;
        this.prefixes = prefixes == null ? new String[0] : prefixes.clone();
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public String[] getPrefixes() {
        return prefixes.clone();
    }
}
