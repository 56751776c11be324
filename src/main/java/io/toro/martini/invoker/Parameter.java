/*
 * An unchangeable description of one service parameter: its position, name, type, optional
 * description text and an optional flag. Name and type must be non-null, and the description may
 * be null. The public factory always makes non-optional parameters; only code in this package can
 * set the flag through the constructor.
 */
package io.toro.martini.invoker;

import java.util.Objects;

/**
 * A parameter (or the return value, with index -1) of a {@link Service}.
 */
public class Parameter {
    private final int index;
    private final String name;
    private final Class<?> type;
    private final String description;
    private final boolean optional;

    Parameter(int index, String name, Class<?> type, String description, boolean optional) {
        this.index = index;
        this.name = Objects.requireNonNull(name, "name is null");
        this.type = Objects.requireNonNull(type, "type is null");
        this.description = description;
        this.optional = optional;
    }

    public static Parameter create(int index, String name, Class<?> type, String description) {
        return new Parameter(index, name, type, description, false);
    }

    public int index() {
        return index;
    }

    public String name() {
        return name;
    }

    public Class<?> type() {
        return type;
    }

    public String description() {
        return description;
    }

    public boolean optional() {
        return optional;
    }

    @Override
    public String toString() {
        // Gives the type's full class name and then the name, e.g. "java.lang.String greeting".
        // The description and the index are left out.
        return type.getName() + " " + name;
    }
}
