package io.toro.martini.invoker;

import groovy.lang.Binding;

/**
 * A factory to create {@link Binding} objects.
 */
public interface BindingFactory {

  /**
   * Creates a new Binding object, which is used as the variable bindings when executing a script through
   * {@link groovy.lang.Script#run()}
   *
   * @return a new Binding instance
   */
  Binding create();

}
