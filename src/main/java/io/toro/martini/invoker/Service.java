package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Map;

/**
 * One invocable service. Arguments are passed by parameter name.
 */
public interface Service {

    /**
     * @return the full name of this service, e.g. the generic string of the backing method
     */
    String name();

    /**
     * @return the parameters of this service, in order
     */
    Collection<Parameter> parameters();

    /**
     * @return the return type of this service
     */
    Parameter returnType();

    /**
     * Runs this service.
     *
     * @param arguments the arguments keyed by parameter name
     * @return the returned value, or null
     */
    Object execute(Map<String, Object> arguments);

    /**
     * @param parameterTypes the available arguments' types, keyed by name
     * @return true when this service can be called with arguments of these names and types
     */
    boolean supports(Map<String, Class> parameterTypes);

    /**
     * @return true for services that are not meant for everyday use (e.g. implicit Groovy or Object methods)
     */
    boolean isAdvanced();
}
