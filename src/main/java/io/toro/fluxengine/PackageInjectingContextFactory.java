/*
 * Wraps another ContextFactory and copies the "$fluxPackageName" input value of each execution or
 * debug request into the context attributes, where the package injector reads it.
 */
package io.toro.fluxengine;

import io.toro.fluxengine.debugger.FluxDebugContext;
import io.toro.fluxengine.model.Flux;
import io.toro.fluxengine.model.FluxContext;
import io.toro.fluxengine.model.FluxExecutionRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Injects the package name as context property for each flux execution.
 *
 */
final class PackageInjectingContextFactory implements ContextFactory {

  private final ContextFactory delegate;

  PackageInjectingContextFactory(ContextFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public FluxContext execution(FluxExecutionRequest request, Flux flux) {
    FluxContext context = delegate.execution(request, flux);
    injectPackageName(request, context);
    return context;
  }

  @Override
  public FluxDebugContext debug(FluxContext executionContext, FluxExecutionRequest request) {
    // For debug the attribute is set before delegating, so the debug context is built from an
    // execution context that already carries it.
    injectPackageName(request, executionContext);
    return delegate.debug(executionContext, request);
  }

  private void injectPackageName(FluxExecutionRequest request, FluxContext context) {
    Object packageName = request.getInputAsGloopModel().get("$fluxPackageName");
    if (packageName != null) {
      // A new map is built and set back instead of changing the returned attributes, and toString
      // turns any non-string input into text.
      Map<String, String> attributes = new HashMap<>(context.getAttributes());
      attributes.put("$fluxPackageName", packageName.toString());
      context.setAttributes(attributes);
    }
  }
}
