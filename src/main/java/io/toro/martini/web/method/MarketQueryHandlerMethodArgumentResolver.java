/*
 * Argument resolver that builds a marketplace Query from the q, type and tag request parameters,
 * for any handler parameter declared exactly as Query.
 */
package io.toro.martini.web.method;

import io.toro.marketplace.core.market.Query;

import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Fills a marketplace {@link Query} parameter from the request parameters {@code q}, {@code type} and
 * {@code tag}; absent or blank ones stay unset (match all).
 */
public class MarketQueryHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Exact class match: subclasses of Query and other types fall through to other resolvers.
        return Query.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        // A new Query is made for every request, so nothing carries over between calls.
        Query query = new Query();
        query.setQ(textParameter(webRequest, "q"));
        query.setType(textParameter(webRequest, "type"));
        query.setTag(textParameter(webRequest, "tag"));
        return query;
    }

    private static String textParameter(NativeWebRequest webRequest, String name) {
        String value = webRequest.getParameter(name);
        // Trims surrounding whitespace and maps missing, empty or whitespace-only values to null;
        // for example, ' java ' becomes 'java' and '   ' becomes null.
        return StringUtils.hasText(value) ? value.trim() : null;
    }
}
