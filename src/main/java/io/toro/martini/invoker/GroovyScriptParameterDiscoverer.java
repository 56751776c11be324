package io.toro.martini.invoker;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Discovers the single Map parameter, named {@link GroovyScriptService#ARGUMENT_NAME}, of a script service.
 * Subclasses may override {@link #create()} to describe the parameter differently.
 *
 * @see Parameter
 * @see MethodParameterDiscoverer
 */
class GroovyScriptParameterDiscoverer implements ParameterDiscoverer {

  @Override
  public Collection<Parameter> getParameters(Object object) {
    // Every script exposes exactly one parameter, whatever object is passed in. A new Parameter is
    // built on each call.
    return Collections.singletonList(create());
  }

  @Override
  public boolean supports(Object object) {
    return object instanceof GroovyScriptService;
  }

  protected Parameter create() {
    // Index 0, because this Map is the script's only parameter.
    return Parameter.create(0, GroovyScriptService.ARGUMENT_NAME, Map.class, "The binding variables for the script");
  }

}
