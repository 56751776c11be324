/*
 * Shared checks for the predicate resolvers: whether a handler parameter is a Predicate of a given
 * element type, and a locale-independent, case-insensitive substring test.
 */
package io.toro.martini.web.method;

import java.lang.reflect.Type;
import java.util.Locale;

import org.springframework.core.MethodParameter;
import org.springframework.core.ResolvableType;

/**
 * Helpers shared by the predicate argument resolvers.
 */
final class PredicateParameters {

    private PredicateParameters() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("Not allowed to instantiate this class");
    }

    /**
     * True when the parameter is a {@code java.util.function.Predicate} of exactly the given element type.
     */
    static boolean isPredicateOf(MethodParameter parameter, Type elementType) {
        if (!java.util.function.Predicate.class.equals(parameter.getParameterType())) return false;
        Class<?> generic = ResolvableType.forMethodParameter(parameter).getGeneric(0).resolve();
        // A raw Predicate has no resolvable generic, so it yields null and is rejected;
        // Predicate<Object> does not count as Predicate<Package>, because the comparison is exact
        // equality.
        return generic != null && generic.equals(elementType);
    }

    /**
     * True when the text contains the part, ignoring case.
     */
    static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(part.toLowerCase(Locale.ENGLISH));
    }
}
