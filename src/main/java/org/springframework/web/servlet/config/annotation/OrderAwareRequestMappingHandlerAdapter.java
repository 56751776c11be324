/*
 * Reorders the adapter's argument resolvers and return value handlers after Spring has assembled
 * its default lists. afterPropertiesSet lets the superclass build the full lists. order then pulls
 * the configured custom entries out and puts each one back, either just before the first built-in
 * whose class it extends or at the front.
 */
package org.springframework.web.servlet.config.annotation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * A {@link RequestMappingHandlerAdapter} that lets the configuration's own argument resolvers and return
 * value handlers take precedence over Spring's. Spring tries custom ones only after its built-in ones, so,
 * e.g., a custom {@code @RequestParam} resolver would never run, and a returned Groovy closure (a
 * {@code Callable}) would be run asynchronously instead of by its own handler. Here a custom one that extends
 * a built-in one takes the place just before it (so a custom {@code @ResponseBody} processor still comes
 * after Spring's {@code ResponseEntity} handling); every other custom one is tried first, in the given order.
 */
public class OrderAwareRequestMappingHandlerAdapter extends RequestMappingHandlerAdapter {

    @Override
    public void afterPropertiesSet() {
        // This must run first: the superclass builds the default lists, which already hold the
        // custom entries after the built-ins, and those lists are the ones reordered below.
        super.afterPropertiesSet();

        List<HandlerMethodArgumentResolver> customResolvers = getCustomArgumentResolvers();
        if (customResolvers != null && !customResolvers.isEmpty() && getArgumentResolvers() != null) {
            setArgumentResolvers(order(getArgumentResolvers(), customResolvers));
        }

        List<HandlerMethodReturnValueHandler> customHandlers = getCustomReturnValueHandlers();
        if (customHandlers != null && !customHandlers.isEmpty() && getReturnValueHandlers() != null) {
            setReturnValueHandlers(order(getReturnValueHandlers(), customHandlers));
        }
    }

    /**
     * Example: all is [B1, B2, C1, B3] and customs is [C1, C2], with C1 a subclass of B2. The
     * built-ins are [B1, B2, B3]. C1 goes just before B2, giving [B1, C1, B2, B3]. C2 matches
     * nothing and goes to the front, giving [C2, B1, C1, B2, B3].
     */
    static <T> List<T> order(List<T> all, List<T> customs) {
        List<T> builtIns = new ArrayList<>();
        for (T element : all) {
            if (!customs.contains(element)) builtIns.add(element);
        }

        List<T> ordered = new ArrayList<>(builtIns);
        // Insertion point for customs that match no built-in; it advances after each one, so they
        // keep their given order at the head.
        int front = 0;
        for (T custom : customs) {
            int index = -1;
            for (int i = 0; i < ordered.size(); i++) {
                T candidate = ordered.get(i);
                // Only built-ins are candidates, so a custom is never placed next to another
                // custom it extends; isInstance also matches a custom of exactly the candidate's
                // class.
                if (builtIns.contains(candidate) && candidate.getClass().isInstance(custom)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                ordered.add(front++, custom);
            } else {
                ordered.add(index, custom);
            }
        }
        return ordered;
    }
}
