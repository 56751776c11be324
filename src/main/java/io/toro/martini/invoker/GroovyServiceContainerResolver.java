/*
 * Plugs Groovy handling into the Java resolver: containers created through createServiceContainer
 * are GroovyServiceContainers, so a script class exposes one Map-parameter service.
 */
package io.toro.martini.invoker;

import java.util.Objects;

final class GroovyServiceContainerResolver extends JavaServiceContainerResolver implements ServiceContainerResolver {

  private final BindingFactory bindingFactory;

  GroovyServiceContainerResolver(ClassLoader classLoader, BindingFactory bindingFactory) {
    super(classLoader);
    this.bindingFactory = Objects.requireNonNull(bindingFactory, "bindingFactory is null");
  }

  @Override
  protected JavaServiceContainer createServiceContainer(Class<?> theClass) {
    // Every container this resolver creates shares the same binding factory instance.
    return new GroovyServiceContainer(theClass, bindingFactory);
  }

}
