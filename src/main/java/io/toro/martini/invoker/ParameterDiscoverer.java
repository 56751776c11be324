/*
 * A strategy that finds the parameters of one kind of service-like object. An implementation may
 * accept only one kind, so callers check supports before calling getParameters.
 */
package io.toro.martini.invoker;

import java.util.Collection;

/**
 * Finds the parameters of a service-like object (a method, a script service ...).
 */
public interface ParameterDiscoverer {

    /**
     * @param object the object to inspect; only objects this discoverer {@link #supports(Object) supports}
     * @return its parameters, in order
     */
    Collection<Parameter> getParameters(Object object);

    /**
     * True when getParameters can handle this object.
     */
    boolean supports(Object object);
}
