/*
 * Offers the public methods of a class as services and builds a JavaService for each method on
 * every listing or load. All of them share one instance, which is created lazily, once, under a
 * lock, from a provider: reflection by default, or a fixed object. The package bound to the
 * current thread is saved before that creation and restored after it. Services are ordered by the
 * methods' generic strings, which are also their names.
 */
package io.toro.martini.invoker;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Serves the public methods of a class, one {@link JavaService} per method. The instance the methods
 * run on is created on first use and then kept by this container; the provider may unbind the thread's
 * package (see CodeServiceContainerRegistryFactory), so the package of the running call is bound again.
 */
class JavaServiceContainer implements ServiceContainer {

    final Class<?> theClass;
    /**
     * Each service takes the discoverer when it is created, so a change here affects only services
     * built afterwards.
     */
    ParameterDiscoverer parameterDiscoverer = new MethodParameterDiscoverer();
    private Supplier<Object> instanceProvider;
    private volatile Object instance;

    JavaServiceContainer(Class<?> theClass) {
        this(theClass, new ReflectedInstance(theClass));
    }

    JavaServiceContainer(Object target) {
        // The object is used as it is, and a null target throws from getClass.
        this(target.getClass(), () -> target);
    }

    JavaServiceContainer(Class<?> theClass, Supplier<Object> instanceProvider) {
        this.theClass = Objects.requireNonNull(theClass, "theClass is null");
        this.instanceProvider = Objects.requireNonNull(instanceProvider, "instanceProvider is null");
    }

    void setInstanceProvider(Supplier<Object> instanceProvider) {
        // Has no effect once the instance exists, because the instance is cached and never
        // replaced.
        this.instanceProvider = Objects.requireNonNull(instanceProvider, "instanceProvider is null");
    }

    void setParameterDiscoverer(ParameterDiscoverer parameterDiscoverer) {
        this.parameterDiscoverer = Objects.requireNonNull(parameterDiscoverer, "parameterDiscoverer is null");
    }

    @Override
    public String name() {
        return theClass.getName();
    }

    @Override
    public String type() {
        return "java";
    }

    @Override
    public Collection<Service> services() {
        List<Service> services = new ArrayList<>();
        for (Method method : methods()) {
            Service service = serviceFrom(method);
            // A null from serviceFrom means the method is skipped. The base createService never
            // returns null, so only an override can leave a method out.
            if (service != null) {
                services.add(service);
            }
        }
        return services;
    }

    @Override
    public Optional<Service> load(String name) {
        return doLoad(name);
    }

    /**
     * @param name a service name, i.e. a method's generic string
     */
    Optional<Service> doLoad(String name) {
        // Linear scan over the sorted methods. Overloads differ in their generic strings, so at
        // most one method matches.
        for (Method method : methods()) {
            if (method.toGenericString().equals(name)) {
                return Optional.ofNullable(serviceFrom(method));
            }
        }
        return Optional.empty();
    }

    /**
     * @return the service of a method, or null when the method is not served
     */
    Service serviceFrom(Method method) {
        // Passes a reference to instance(), not the instance, so nothing is created until a
        // service runs a non-static method.
        return createService(this::instance, method, parameterDiscoverer);
    }

    protected Service createService(Supplier<Object> objectSupplier, Method method, ParameterDiscoverer nameDiscoverer) {
        return new JavaService(objectSupplier, method, nameDiscoverer);
    }

    /**
     * The public, non-synthetic methods, sorted by their generic strings.
     */
    private List<Method> methods() {
        List<Method> methods = new ArrayList<>();
        for (Method method : theClass.getMethods()) {
            // getMethods also returns inherited public methods, Object's included, and synthetic
            // and bridge methods are left out here.
            if (!method.isSynthetic() && !method.isBridge() && Modifier.isPublic(method.getModifiers())) {
                methods.add(method);
            }
        }
        // getMethods returns methods in no particular order, so sorting gives a stable one.
        methods.sort(Comparator.comparing(Method::toGenericString));
        return methods;
    }

    private Object instance() {
        // Double-checked locking: the volatile read lets later calls skip the lock once an
        // instance exists.
        Object result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    // The running package is saved before the provider runs and put back in
                    // finally, even when the provider throws. Nothing is restored when no package
                    // was bound.
                    MartiniPackage running = GroovyMethods.getPackage();
                    try {
                        result = instanceProvider.get();
                    } finally {
                        if (running != null) {
                            GroovyMethods.MartiniPackageSetter.setPackage(running);
                        }
                    }
                    // Set only after the provider returns. A throwing provider leaves the instance
                    // null, so the next call tries again, and a null result is not kept either.
                    instance = result;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return type() + ":" + name();
    }
}
