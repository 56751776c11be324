/*
 * Exposes one reflected method as a service. It reports the method's parameters through a
 * parameter discoverer, runs the method by mapping a name-keyed argument map onto parameter
 * positions, and checks whether a set of argument types fits the method. The target instance is
 * taken from the supplier only for non-static methods.
 */
package io.toro.martini.invoker;

import com.google.common.base.Defaults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.SimpleTypeConverter;
import org.springframework.util.ClassUtils;

/**
 * A public method served as a service. Its name is the method's generic string, e.g.
 * "public java.lang.String a.Foo.greet(java.lang.String)". Arguments are matched to the method's
 * parameters by name and converted to the parameter types when needed.
 */
class JavaService implements Service {

    final Method method;
    private final Supplier<Object> object;
    private final ParameterDiscoverer parameterDiscoverer;

    JavaService(Supplier<Object> object, Method method) {
        this(object, method, new MethodParameterDiscoverer());
    }

    JavaService(Supplier<Object> object, Method method, ParameterDiscoverer parameterDiscoverer) {
        this.object = Objects.requireNonNull(object, "object is null");
        this.method = Objects.requireNonNull(method, "method is null");
        this.parameterDiscoverer = Objects.requireNonNull(parameterDiscoverer, "parameterDiscoverer is null");
    }

    @Override
    public String name() {
        return method.toGenericString();
    }

    @Override
    public Collection<Parameter> parameters() {
        // The reported parameters come from the discoverer, while execute and supports read names
        // through reflection, so the two can differ.
        return parameterDiscoverer.getParameters(method);
    }

    @Override
    public Parameter returnType() {
        return Parameter.create(-1, "", method.getReturnType(), null);
    }

    /**
     * Static methods run without an instance; other methods run on the instance the supplier gives.
     * Missing arguments are null (or the default value of a primitive parameter).
     */
    @Override
    public Object execute(Map<String, Object> arguments) {
        // names come from the method itself: a discoverer may rebind the package of the thread
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        SimpleTypeConverter converter = new SimpleTypeConverter();
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            // Reflection gives names such as arg0 unless the class file holds parameter names, so
            // argument keys must match whatever names the class file has.
            Object value = arguments.get(parameters[i].getName());
            if (value == null) {
                // A missing or null argument becomes null for an object type and zero or false for
                // a primitive, because null cannot be passed to a primitive parameter.
                values[i] = Defaults.defaultValue(type);
            } else if (ClassUtils.isAssignableValue(type, value)) {
                values[i] = value;
            } else {
                // A value of another type goes through Spring's converter: the string "42" for an
                // int parameter becomes 42. A failed conversion throws from the converter.
                values[i] = converter.convertIfNecessary(value, type);
            }
        }

        // The supplier is not called for static methods, so they run without an instance.
        Object target = Modifier.isStatic(method.getModifiers()) ? null : object.get();
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            // The method's own exception is taken out of the reflection wrapper and carried by
            // ServiceExecutionException.
            throw new ServiceExecutionException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServiceExecutionException(e);
        }
    }

    /**
     * @return true when every parameter's name is given with a type assignable to the parameter
     */
    @Override
    public boolean supports(Map<String, Class> parameterTypes) {
        for (java.lang.reflect.Parameter parameter : method.getParameters()) {
            // Every parameter name must be present, and extra keys are ignored. For greet(String
            // name), {name: String} passes, while {name: Integer} and {} fail.
            if (!parameterTypes.containsKey(parameter.getName())) {
                return false;
            }
            Class<?> type = parameterTypes.get(parameter.getName());
            // A null type for a name that is present counts as a match. ClassUtils treats a
            // primitive and its wrapper as assignable, so Integer fits an int parameter.
            if (type != null && !ClassUtils.isAssignable(parameter.getType(), type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Methods inherited from {@link Object} are advanced.
     */
    @Override
    public boolean isAdvanced() {
        // True only when Object declares the method, such as wait or a toString that is not
        // overridden. An overriding method belongs to the subclass, so it is not advanced.
        return method.getDeclaringClass() == Object.class;
    }

    @Override
    public String toString() {
        return name();
    }
}
