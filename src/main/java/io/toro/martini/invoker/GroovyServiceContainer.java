package io.toro.martini.invoker;

import groovy.lang.Script;

import io.toro.martini.GScript;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A container that customizes the way services are created for Groovy classes and scripts.
 * Methods become {@link GroovyService} instances, and a script becomes a single {@link GroovyScriptService}.
 *
 * @see JavaServiceContainer
 */
class GroovyServiceContainer extends JavaServiceContainer implements ServiceContainer {

  private final BindingFactory bindingFactory;

  /**
   * Creates a container for a Groovy class or script. If the class is a Groovy script, then a service
   * implementation for the script will be returned for any querying services (e.g. {@link #load(String)} and
   * {@link #services()})
   *
   * @param theClass       the class or script to be analyzed
   * @param bindingFactory an abstract factory used to generate a Binding for evaluating a Groovy script
   */
  GroovyServiceContainer(Class<?> theClass, BindingFactory bindingFactory) {
    super(theClass);
    this.bindingFactory = Objects.requireNonNull(bindingFactory, "bindingFactory is null");
  }


  GroovyServiceContainer(Object target, BindingFactory bindingFactory) {
    super(target);
    this.bindingFactory = Objects.requireNonNull(bindingFactory, "bindingFactory is null");
  }

  @Override
  public String type() {
    return "groovy";
  }

  @Override
  public Optional<Service> load(String fullName) {

    // A Script subclass is exposed only as one script service; its own methods never become
    // separate services. Any name other than NAME yields empty.
    if (Script.class.isAssignableFrom(theClass)) {
      if (!fullName.equals(GroovyScriptService.NAME)) {
        return Optional.empty();
      }

      return Optional.of(createScriptService(theClass));
    }

    return super.load(fullName);
  }

  @Override
  public Collection<Service> services() {
    if (Script.class.isAssignableFrom(theClass)) {
      // A new script service is built on every call, not cached.
      return Collections.singletonList(createScriptService(theClass));

    } else {
      return super.services();
    }

  }


  /**
   * Each method service is built as a GroovyService so the Groovy advanced-method rules apply.
   */
  protected Service createService(Supplier<Object> objectSupplier, Method method, ParameterDiscoverer nameDiscoverer) {
    return new GroovyService(objectSupplier, method, nameDiscoverer);
  }

  private GroovyScriptService createScriptService(Class theClass) {
    ParameterDiscoverer discoverer = parameterDiscoverer;
    // needs to replace the method parameter discoverer if it exists
    if (discoverer instanceof MethodParameterDiscoverer) {
      discoverer = new GroovyScriptParameterDiscoverer();
    }
    // GScript.of runs on each get, so every execution gets its own script instance.
    return new GroovyScriptService(() -> GScript.of(theClass), bindingFactory, discoverer);
  }

}
