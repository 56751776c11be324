package io.toro.martini.invoker;

import groovy.lang.Binding;
import groovy.lang.GString;

import io.toro.martini.GScript;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service implementation for a Groovy script, taking a Map if the script accepts any arguments and returning a
 * value if the script has a return value.
 * After executing a script, all variables in the {@link Binding} will be put into the argument Map passed
 * into {@link #execute(Map)}. This allows a script to indirectly modify the value of variables.
 *
 * @see GScript
 * @see BindingFactory
 */
final class GroovyScriptService implements Service {

  private static final Logger logger = LoggerFactory.getLogger(GroovyScriptService.class);

  /**
   * This is matched exactly by GroovyServiceContainer.load, so changing it changes which names
   * resolve to a script service.
   */
  static final String NAME =
      "public java.lang.Object io.toro.martini.invoker.GroovyScriptService.main(java.util.Map<java.lang.String, " +
          "java.lang.Object>)";

  static final String ARGUMENT_NAME = "parameters";

  private final BindingFactory bindingFactory;
  private final ParameterDiscoverer parameterDiscoverer;
  private final Supplier<GScript> scriptSupplier;

  GroovyScriptService(GScript script, BindingFactory bindingFactory, ParameterDiscoverer parameterDiscoverer) {
    this(() -> script, bindingFactory, parameterDiscoverer);
  }

  GroovyScriptService(Supplier<GScript> scriptSupplier, BindingFactory bindingFactory, ParameterDiscoverer parameterDiscoverer) {
    this.scriptSupplier = Objects.requireNonNull(scriptSupplier, "script supplier is null");
    this.bindingFactory = Objects.requireNonNull(bindingFactory, "bindingFactory is null");
    this.parameterDiscoverer = Objects.requireNonNull(parameterDiscoverer, "parameterDiscoverer is null");
  }

  @Override
  public String name() {
    return NAME;
  }


  /**
   * Executes a script. If there is a return value and it is not a {@link GString}, it returns the
   * value directly; otherwise, the GString is transformed to a String object. After the execution of the script,
   * all variables of the binding are copied into the argument Map, so a script can "return" multiple values
   * indirectly through mutating its variables.
   *
   * @param arguments the map containing the variable bindings for the script if any is needed.
   * @return the returned value of the script
   */
  @Override
  public Object execute(Map<String, Object> arguments) {
    // When built by GroovyServiceContainer, the supplier creates a new script on every call. A
    // null script is rejected before any binding is made.
    GScript script = scriptSupplier.get();
    if (script == null) {
      throw new IllegalStateException("A script instance is not available");
    }

    Binding binding = bindingFactory.create();
    var argumentsValue = arguments.get(ARGUMENT_NAME);

    // since there is only one parameter, no need for further computation to find the matching parameter
    if (argumentsValue instanceof Map) {
      ((Map<String, Object>) argumentsValue).forEach(binding::setVariable);

    } else {
      // A missing key (null) or a non-Map value is only logged. The script still runs, with just
      // the variables the factory put in the binding.
      var typeName = argumentsValue != null ? argumentsValue.getClass() : null;
      logger.warn("Expecting a value of type 'Map' for key '{}', but got '{}'", ARGUMENT_NAME, typeName);
    }

    try {
      // If the script throws, nothing is copied back into the arguments.
      var returnValue = script.run(binding);

      // sync the variables in the binding to the argument map
      // so the caller can observe modifications to the local variables

      arguments.putAll(binding.getVariables());
      // A GString is turned into a plain String so callers never receive a Groovy-specific type.
      return (returnValue instanceof GString ? returnValue.toString() : returnValue);

    } catch (Exception ex) {
      // Only the deepest cause is wrapped; the outer exceptions in the chain are dropped.
      throw new ServiceExecutionException(getRootCause(ex));

    } finally {
      // Closeable variables are closed whether the script returned or threw, so they reach the
      // caller already closed. Close failures are logged, not thrown.
      cleanUpCloseable(binding.getVariables());
      logger.debug("Finished executing service: {}", name());
    }
  }

  @Override
  public Collection<Parameter> parameters() {
    return parameterDiscoverer.getParameters(this);
  }

  @Override
  public Parameter returnType() {
    // Index -1 and an empty name keep the return value apart from the single parameter at index 0.
    return Parameter.create(-1, "", Object.class, "The returned value of the script");
  }

  @Override
  public boolean supports(Map<String, Class> parameterTypes) {
    // The key must be present and its declared type must be Map or a subtype. Any other keys are
    // ignored.
    return parameterTypes.containsKey(ARGUMENT_NAME) && Map.class.isAssignableFrom(parameterTypes.get(ARGUMENT_NAME));
  }

  @Override
  public boolean isAdvanced() {
    return false;
  }

  private Throwable getRootCause(Throwable ex) {
    Throwable cause;
    // Follows getCause until it returns null. An exception with no cause is returned as is.
    while ((cause = ex.getCause()) != null) {
      ex = cause;
    }
    return ex;
  }

  private void cleanUpCloseable(Map<?, Object> variables) {

    variables.values().forEach(value -> {
      if (value != null) {
        try {
          // Closeable is tested first; both branches just call close. Values that are neither are
          // left alone.
          if (value instanceof Closeable) {
            ((Closeable) value).close();

          } else if (value instanceof AutoCloseable) {
            ((AutoCloseable) value).close();
          }
        } catch (Exception ex) {
          logger.warn("There was a problem closing [" + value + "]", ex);
        }
      }
    });
  }

}
