/*
 * Argument resolver that turns the name and state request parameters into a Predicate<Package>. An
 * unknown state is rejected with a 400 API error before the handler runs.
 */
package io.toro.martini.web.method;

import io.toro.martini.api.APIException;
import io.toro.martini.ipackage.Package;
import io.toro.martini.ipackage.PackageState;

import java.util.Locale;
import java.util.function.Predicate;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Builds a {@code Predicate<Package>} from the request: {@code name} keeps packages whose name contains it
 * (ignoring case), {@code state} keeps packages in that state (e.g. {@code STARTED}, ignoring case). Without
 * them every package matches.
 */
public class PackagePredicateMethodArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return PredicateParameters.isPredicateOf(parameter, Package.class);
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
            WebDataBinderFactory binderFactory) {
        Predicate<Package> predicate = p -> true;

        String name = webRequest.getParameter("name");
        if (StringUtils.hasText(name)) {
            // Matched without trimming and ignoring case, so name=core keeps a package named
            // my-Core-lib.
            predicate = predicate.and(p -> PredicateParameters.containsIgnoreCase(p.name(), name));
        }

        String state = webRequest.getParameter("state");
        if (StringUtils.hasText(state)) {
            // The state is parsed once here rather than per package, so a bad value fails the
            // request even when there are no packages to test.
            PackageState packageState = toState(state);
            // Enum constants are singletons, so identity comparison is exact; a package whose
            // state is null never matches.
            predicate = predicate.and(p -> packageState == p.state());
        }
        return predicate;
    }

    private static PackageState toState(String state) {
        try {
            // Trimmed and upper-cased with Locale.ENGLISH, so ' started ' becomes STARTED whatever
            // the server's default locale is.
            return PackageState.valueOf(state.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            throw new APIException("Unknown package state '" + state + "'", HttpStatus.BAD_REQUEST);
        }
    }
}
