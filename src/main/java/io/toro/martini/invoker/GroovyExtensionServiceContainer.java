package io.toro.martini.invoker;

/**
 * A container whose instance supplier yields nothing, meant for discovering services rather than invoking them.
 *
 * @see JavaServiceContainer
 */
final class GroovyExtensionServiceContainer extends JavaServiceContainer {

  GroovyExtensionServiceContainer(Class<?> theClass) {
    // The instance supplier always returns null, so no target object is ever created for these
    // services.
    super(theClass, () -> null);
  }

  @Override
  public String type() {
    return "groovy-extension";
  }

}
