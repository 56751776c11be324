/*
 * Spring converter that resolves a request string to a service group type by its prefix or its
 * constant name.
 */
package io.toro.martini.web.method;

import io.toro.martini.invocation.ServiceGroup;

import org.springframework.core.convert.converter.Converter;

/**
 * Reads a service group type from a request value: its prefix (e.g. {@code groovy}) or its name, ignoring
 * case.
 */
public class StringToServiceGroupTypeConverter implements Converter<String, ServiceGroup.Type> {

    @Override
    public ServiceGroup.Type convert(String source) {
        String value = source.trim();
        // The input is trimmed first, then types are tried in declaration order, and the first
        // whose prefix or name matches wins.
        for (ServiceGroup.Type type : ServiceGroup.Type.values()) {
            if (type.getPrefix().equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown service group type '" + source + "'");
    }
}
