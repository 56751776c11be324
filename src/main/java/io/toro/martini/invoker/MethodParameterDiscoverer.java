/*
 * Lists a reflected method's parameters in declaration order, numbered from 0, each with no
 * description and never optional. getParameters casts its argument to Method without checking, so
 * any other object gives a ClassCastException; callers check supports first.
 */
package io.toro.martini.invoker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes the parameters of a {@link Method} from reflection. Names are the compiled parameter
 * names (Groovy sources are compiled with them; other classes may show "arg0", "arg1" ...).
 */
class MethodParameterDiscoverer implements ParameterDiscoverer {

    @Override
    public List<Parameter> getParameters(Object object) {
        Method method = (Method) object;
        java.lang.reflect.Parameter[] parameters = method.getParameters();
        List<Parameter> result = new ArrayList<>(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
            result.add(create(i, parameters[i]));
        }
        return result;
    }

    @Override
    public boolean supports(Object object) {
        return object instanceof Method;
    }

    /**
     * Subclasses can override this to build each parameter differently. Parameter.create always
     * marks the parameter as not optional.
     */
    protected Parameter create(int index, java.lang.reflect.Parameter parameter) {
        return Parameter.create(index, parameter.getName(), parameter.getType(), null);
    }
}
