/*
 * Makes a fresh object on every get call through the class's declared no-argument constructor,
 * even a non-public one. Every failure comes out as an IllegalStateException.
 */
package io.toro.martini.invoker;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Creates a new instance of a class through its no-argument constructor.
 */
final class ReflectedInstance implements Supplier<Object> {
    private final Class<?> theClass;

    ReflectedInstance(Class<?> theClass) {
        this.theClass = Objects.requireNonNull(theClass, "theClass is null");
    }

    @Override
    public Object get() {
        try {
            Constructor<?> constructor = theClass.getDeclaredConstructor();
            // Lets private and package-private constructors be called as well.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            // The cause becomes what the constructor itself threw, not the reflection wrapper
            // around it.
            throw new IllegalStateException("The constructor of '" + theClass.getName() + "' failed", e.getCause());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Covers a class with no no-argument constructor, abstract classes, refused access and
            // any runtime failure.
            throw new IllegalStateException("Could not create an instance of '" + theClass.getName() + "'", e);
        }
    }
}
