/*
 * Exposes an object, or a class paired with a supplier of its instance, as a service container of
 * type "bean" under a caller-given name, handing the class and supplier to JavaServiceContainer.
 */
package io.toro.martini.invoker;

import java.util.Optional;
import java.util.function.Supplier;

final class SpringServiceContainer extends JavaServiceContainer {
    private final String name;

    SpringServiceContainer(String name, Object object) {
        this(name, object.getClass(), () -> object);
    }

    SpringServiceContainer(String name, Class<?> theClass, Supplier<Object> instanceProvider) {
        super(theClass, instanceProvider);
        this.name = name;
    }

    @Override
    public String type() {
        return "bean";
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Optional<Service> load(String name) {
        // Null or empty service names yield no service and never reach doLoad.
        if (name == null || name.isEmpty()) {
            return Optional.empty();
        }
        return doLoad(name);
    }
}
