/*
 * Prepares service parameters before a run and binds the package through MartiniPackageSetter,
 * then unbinds it in afterCompletion, so the two calls must be paired.
 */
package io.toro.martini.invoker;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackage;

import java.util.Map;
import java.util.Objects;

final class PropertyInjectingServiceInterceptor implements ServiceInterceptor {
    private final MartiniPackage thePackage;

    PropertyInjectingServiceInterceptor(MartiniPackage thePackage) {
        this.thePackage = Objects.requireNonNull(thePackage, "null package");
    }

    public boolean preExecute(Map<String, Object> parameters) {
        // A caller-supplied "parameters" entry is kept; otherwise the map is stored under that key
        // as a reference to itself.
        if (!parameters.containsKey("parameters")) {
            parameters.put("parameters", parameters);
        }

        parameters.put("martiniPackage", thePackage);
        GroovyMethods.MartiniPackageSetter.setPackage(thePackage);

        return true;
    }

    public void afterCompletion(Map<String, Object> parameterMap) {
        GroovyMethods.MartiniPackageSetter.removePackage();
    }
}
