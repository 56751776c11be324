/*
 * Keeps running flux services in step with their Martini package. When a package config is
 * deleted, each lightweight context whose "$fluxPackageName" attribute equals the config name is
 * terminated through the injected FluxManager. Before a package unloads, the contexts of its flux
 * containers are paused, or terminated if debugged, through the package's own FluxFeature manager.
 * After it loads, those contexts are resumed. Failures are logged per context, so one failing
 * service does not stop the rest.
 */
package io.toro.fluxengine;

import io.toro.martini.invoker.CompositeServiceContainerRegistry;
import io.toro.martini.ipackage.FluxFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.PackageConfig;
import io.toro.martini.ipackage.PackageConfigEventListener;
import io.toro.martini.ipackage.PackageConfigEventType;
import io.toro.martini.ipackage.PackageLifeCycleListener;
import io.toro.martini.ipackage.PackageLifecycleEventType;
import io.toro.martini.ipackage.PackageLifecyleErrorConsumer;
import io.toro.martini.ipackage.exception.FeatureNotSupported;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for Martini Package life cycle event to stop and resume flux services accordingly.
 *
 */
final class FluxPackageLifeCycleListener implements PackageLifeCycleListener, PackageConfigEventListener {

  private static final Logger logger = LoggerFactory.getLogger(FluxPackageLifeCycleListener.class);

  private final MartiniFluxContextService contextService;
  private final FluxManager fluxManager;

  FluxPackageLifeCycleListener(MartiniFluxContextService contextService, FluxManager fluxManager) {
    this.contextService = contextService;
    this.fluxManager = fluxManager;
  }

  @Override
  public void onEvent(PackageConfigEventType event, PackageConfig config) {
    // Any other config event is ignored; deletion terminates the contexts of the deleted config's package.
    if (event != PackageConfigEventType.DELETED) {
      return;
    }

    for (LightweightFluxContext lfc : contextService.getLightweightContexts()) {
      // The comparison starts from the config name, so a context without the attribute, whose map
      // lookup gives null, simply does not match.
      if (!config.getName().equals(lfc.getAttributes().get("$fluxPackageName"))) {
        continue;
      }
      try {
        fluxManager.terminate(lfc.getId());
      } catch (Exception e) {
        logger.warn("Failed to terminate flux service '" + lfc.getFluxName() + "-" + lfc.getId()
            + "' due to an exception", e);
      }
    }
  }

  @Override
  public void before(MartiniPackage martiniPackage, PackageLifecycleEventType event,
      PackageLifecyleErrorConsumer errorConsumer) {
    if (event != PackageLifecycleEventType.UNLOAD) {
      return;
    }

    try {
      FluxFeature fluxFeature = martiniPackage.getFeature(FluxFeature.class);
      // This local manager comes from the package's flux feature and shadows the injected field;
      // only config deletion uses the field.
      FluxManager fluxManager = fluxFeature.getFluxManager();

      for (LightweightFluxContext lfc : fluxServicesOf(martiniPackage)) {
        try {
          // Debugged contexts are terminated rather than paused; every other context is paused so
          // that after can resume it on the next LOAD.
          if (lfc.isDebugged()) {
            fluxManager.terminate(lfc.getId());
          } else {
            fluxManager.pause(lfc.getId());
          }
        } catch (Exception e) {
          logger.warn("Failed to stop flux service '" + lfc.getFluxName() + "-" + lfc.getId()
              + "' due to an exception", e);
        }
      }
    } catch (FeatureNotSupported e) {
      // package does not support flux services
    }
  }

  @Override
  public void after(MartiniPackage martiniPackage, PackageLifecycleEventType event, Throwable ex,
      PackageLifecyleErrorConsumer errorConsumer) {
    // Resumption runs on LOAD whatever the ex argument holds, so it is attempted even when loading
    // reported an error.
    if (event != PackageLifecycleEventType.LOAD) {
      return;
    }

    try {
      FluxFeature fluxFeature = martiniPackage.getFeature(FluxFeature.class);
      FluxManager fluxManager = fluxFeature.getFluxManager();

      for (LightweightFluxContext lfc : fluxServicesOf(martiniPackage)) {
        try {
          fluxManager.resume(lfc.getId());
        } catch (Exception e) {
          logger.warn("Failed to resume flux service '" + lfc.getFluxName() + "-" + lfc.getId()
              + "' due to an exception", e);
        }
      }
    } catch (FeatureNotSupported e) {
      // package does not support flux services
    }
  }

  /**
   * Collects the contexts of every container the registry returns for "flux" and an empty string
   * into one list; a container whose lookup fails contributes nothing.
   */
  private Collection<LightweightFluxContext> fluxServicesOf(MartiniPackage martiniPackage) {
    CompositeServiceContainerRegistry registry = martiniPackage.getServiceContainerRegistry();
    return registry.containers("flux", "").stream()
        .flatMap(container -> contextsOf(container.name()).stream())
        .collect(Collectors.toList());
  }

  private Collection<LightweightFluxContext> contextsOf(String fluxName) {
    try {
      return contextService.getLightweightContexts(fluxName);
    } catch (Exception e) {
      logger.warn("Failed to retrieve flux service '" + fluxName + "' due to an exception", e);
      return Collections.emptyList();
    }
  }
}
