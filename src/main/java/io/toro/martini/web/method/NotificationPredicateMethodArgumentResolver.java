/*
 * Argument resolver that turns the read and q request parameters into a composed Predicate for
 * handler parameters typed Predicate<Notification>. Each parameter that is supplied adds one more
 * condition, joined with and.
 */
package io.toro.martini.web.method;

import io.toro.marketplace.core.notification.Notification;

import java.util.function.Predicate;

import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Builds a {@code Predicate<Notification>} from the request: {@code read=true|false} keeps read or unread
 * notifications, {@code q} keeps those whose title or message contains it (ignoring case). Without them every
 * notification matches.
 */
public class NotificationPredicateMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return PredicateParameters.isPredicateOf(parameter, Notification.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        // Starts as accept-all, so each optional filter can be chained on with and.
        Predicate<Notification> predicate = n -> true;

        String read = webRequest.getParameter("read");
        if (StringUtils.hasText(read)) {
            // parseBoolean yields true only for the text true, in any case; any other non-blank
            // value, for example yes, filters to unread notifications.
            boolean wanted = Boolean.parseBoolean(read.trim());
            predicate = predicate.and(n -> n.read() == wanted);
        }

        String q = webRequest.getParameter("q");
        if (StringUtils.hasText(q)) {
            // q is used as sent, without trimming. A notification matches if either its title or
            // its message contains it, and a null title or message simply does not match.
            predicate = predicate.and(n -> PredicateParameters.containsIgnoreCase(n.title(), q)
                    || PredicateParameters.containsIgnoreCase(n.message(), q));
        }
        return predicate;
    }
}
