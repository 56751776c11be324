package io.toro.martini.invoker;

import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * A service for Groovy methods that marks implicit Groovy features as advanced.
 * If a method ends with any of the advanced method names defined in this class, it is considered advanced.
 *
 * @see JavaService
 */
final class GroovyService extends JavaService implements Service {

  /**
   * Each entry is matched as a suffix of Method.toString(), which writes parameter types
   * comma-separated without spaces, e.g. "getProperty(java.lang.String)".
   */
  private static final String[] advancedGroovyServices = new String[]{
      "getMetaClass()",
      "getProperty(java.lang.String)",
      "invokeMethod(java.lang.String,java.lang.Object)",
      "setMetaClass(groovy.lang.MetaClass)",
      "setProperty(java.lang.String,java.lang.Object)"
  };

  GroovyService(Object object, Method method) {
    super(() -> object, method);
  }

  GroovyService(Supplier<Object> object, Method method) {
    super(object, method);
  }

  GroovyService(Supplier<Object> object, Method method, ParameterDiscoverer nameDiscoverer) {
    super(object, method, nameDiscoverer);
  }

  @Override
  public boolean isAdvanced() {

    // Any one suffix match makes the method advanced. Otherwise the JavaService rule decides.
    for (String name : advancedGroovyServices) {
      if (method.toString().endsWith(name)) {
        return true;
      }
    }

    return super.isAdvanced();
  }


}
