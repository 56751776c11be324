package io.toro.fluxengine;

import io.toro.martini.GroovyMethods;
import io.toro.martini.ipackage.MartiniPackageProvider;

/**
 * Sets the Martini package of a flux execution from the flux package name attribute of its context,
 * and removes it again when the flux terminates.
 *
 */
final class FluxPackageContextInjector implements FluxEngineEventListener {

  /**
   * Supplies the loaded package looked up by the name stored in each execution's context
   * attributes.
   */
  private final MartiniPackageProvider packageProvider;

  FluxPackageContextInjector(MartiniPackageProvider packageProvider) {
    this.packageProvider = packageProvider;
  }

  @Override
  public void onEvent(FluxEngineEvent event) {
    if (event instanceof FluxEngineEvents.ExecutionEvent) {
      // Written by PackageInjectingContextFactory; without it the current package is left as is.
      String packageName = event.getContext().getAttributes().get("$fluxPackageName");
      if (packageName != null) {
        GroovyMethods.MartiniPackageSetter.setPackage(packageProvider.getLoadedPackage(packageName));
      }
    } else if (event instanceof FluxEngineEvents.TerminationEvent) {
      // Cleared on every termination, whether or not a package was set.
      GroovyMethods.MartiniPackageSetter.removePackage();
    }
  }
}
