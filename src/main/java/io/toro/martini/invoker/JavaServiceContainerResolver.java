/*
 * Turns a container name into a JavaServiceContainer by loading the class of that name through the
 * given class loader. The resolver's instance provider and parameter discoverer are given to every
 * container it creates. The instance provider is read from the field each time a container asks
 * for an instance, so a later setInstanceProvider also reaches containers already resolved. The
 * parameter discoverer is passed as it stands when the name is resolved. An unknown name gives an
 * empty result, not an error.
 */
package io.toro.martini.invoker;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a container name as a class name through a class loader.
 */
class JavaServiceContainerResolver implements ServiceContainerResolver {
    private static final Logger logger = LoggerFactory.getLogger(JavaServiceContainerResolver.class);

    private final ClassLoader classLoader;
    /**
     * The default builds a new instance through the class's no-argument constructor each time it
     * is applied.
     */
    private Function<Class, Object> instanceProvider = clazz -> new ReflectedInstance(clazz).get();
    private ParameterDiscoverer parameterDiscoverer = new MethodParameterDiscoverer();

    JavaServiceContainerResolver(ClassLoader classLoader) {
        this.classLoader = Objects.requireNonNull(classLoader, "classLoader is null");
    }

    /**
     * @param instanceProvider creates the instance that a resolved class's methods run on
     */
    void setInstanceProvider(Function<Class, Object> instanceProvider) {
        this.instanceProvider = Objects.requireNonNull(instanceProvider, "instanceProvider is null");
    }

    void setParameterDiscoverer(ParameterDiscoverer parameterDiscoverer) {
        this.parameterDiscoverer = Objects.requireNonNull(parameterDiscoverer, "parameterDiscoverer is null");
    }

    @Override
    public Optional<ServiceContainer> get(String name) {
        Class<?> theClass;
        try {
            // Passing false means resolving a name does not run the class's static initializers. A
            // missing class is only logged at debug level and reported as empty.
            theClass = Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException e) {
            logger.debug("Could not load class '{}'", name, e);
            return Optional.empty();
        }

        JavaServiceContainer container = createServiceContainer(theClass);
        // The lambda reads the instanceProvider field when it runs, not when the container is
        // created.
        container.setInstanceProvider(() -> instanceProvider.apply(theClass));
        container.setParameterDiscoverer(parameterDiscoverer);
        return Optional.of(container);
    }

    protected JavaServiceContainer createServiceContainer(Class<?> theClass) {
        return new JavaServiceContainer(theClass);
    }
}
