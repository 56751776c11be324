/*
 * Wraps each parameter description from the parent discoverer in a UiParameter. Based on the
 * parameter's Java type, it fills in the default options.
 */
package io.toro.martini.invoker;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Describes method parameters as {@link UiParameter}s: enum and boolean parameters get their values as
 * the options of the input form.
 */
final class UiMethodParameterDiscoverer extends MethodParameterDiscoverer {

    @Override
    protected Parameter create(int index, java.lang.reflect.Parameter parameter) {
        UiParameter uiParameter = new UiParameter(super.create(index, parameter));
        Class<?> type = parameter.getType();
        if (type.isEnum()) {
            // Enum options are the constant names in declaration order; an enum with LOW and HIGH
            // gives ["LOW", "HIGH"].
            uiParameter.setDefaultOptions(Arrays.stream(type.getEnumConstants())
                    .map(c -> ((Enum<?>) c).name())
                    .collect(Collectors.toList()));
        } else if (type == boolean.class || type == Boolean.class) {
            // Primitive and boxed booleans get the same two options; all other types get none.
            uiParameter.setDefaultOptions(Arrays.asList("true", "false"));
        }
        return uiParameter;
    }
}
