/*
 * Argument resolver that builds a Predicate<Service> from the service and advanced request
 * parameters. By default it hides advanced services, and it narrows by name when service is given.
 */
package io.toro.martini.web.method;

import io.toro.martini.invoker.Service;
import io.toro.martini.ipackage.MartiniPackageProvider;

import java.util.Objects;
import java.util.function.Predicate;

import org.springframework.core.MethodParameter;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Builds a {@code Predicate<Service>} from the request: {@code service} keeps services whose name contains
 * it (ignoring case); advanced services (implicit Groovy/Object methods) are left out unless
 * {@code advanced=true}.
 */
public class ServicePredicateMethodArgumentResolver implements HandlerMethodArgumentResolver {

    private final MartiniPackageProvider packageProvider;

    public ServicePredicateMethodArgumentResolver(MartiniPackageProvider packageProvider) {
        this.packageProvider = Objects.requireNonNull(packageProvider, "packageProvider is null");
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return PredicateParameters.isPredicateOf(parameter, Service.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        // Accept-all seed that the optional conditions are chained onto.
        Predicate<Service> predicate = s -> true;

        String name = webRequest.getParameter("service");
        if (StringUtils.hasText(name)) {
            // Matched without trimming and ignoring case, so service=get keeps services named
            // getOrder and Target alike.
            predicate = predicate.and(s -> PredicateParameters.containsIgnoreCase(s.name(), name));
        }

        // parseBoolean treats a missing parameter as false, so advanced services are filtered out
        // unless advanced is exactly true, in any case; advanced=yes still hides them.
        if (!Boolean.parseBoolean(webRequest.getParameter("advanced"))) {
            predicate = predicate.and(s -> !s.isAdvanced());
        }
        return predicate;
    }
}
