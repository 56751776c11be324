package io.toro.gloop.web;

import io.toro.gloop.resolver.GloopResolver;
import io.toro.martini.ipackage.GloopFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.web.BasePackageHandlerMappingFactory;

import java.util.Objects;

import org.springframework.core.Ordered;

/**
 * Creates ad-hoc REST handler mappings for each package.
 */
final class GloopAdhocRestHandlerMappingFactory
    extends BasePackageHandlerMappingFactory<GloopAdhocRestHandlerMapping> {

  private final String basePath;

  GloopAdhocRestHandlerMappingFactory(String basePath) {
    this.basePath = Objects.requireNonNull(basePath, "null basePath");
  }

  @Override protected GloopAdhocRestHandlerMapping doCreate(MartiniPackage thePackage) {
    GloopAdhocRestHandlerMapping handlerMapping = new GloopAdhocRestHandlerMapping(this.basePath);
    handlerMapping.setInterceptors(getHandlerInterceptors(thePackage));
    // A lower order value is consulted first, so this mapping comes after the REST operation
    // mapping (LOWEST_PRECEDENCE - 25) and before the SOAP one (LOWEST_PRECEDENCE - 10).
    handlerMapping.setOrder(Ordered.LOWEST_PRECEDENCE - 15);
    return handlerMapping;
  }

  @Override protected void register(
      MartiniPackage thePackage,
      GloopAdhocRestHandlerMapping handlerMapping,
      String namespace,
      PackagePath path) {

    /* Only register `.gloop` files */
    if (!path.getFileName().orElse("").endsWith(".gloop")) {
      return;
    }

    GloopResolver gloopResolver = thePackage.getFeature(GloopFeature.class)
        .getGloopResolver();

    // Any failure resolving or registering the service is only logged, so the exception never
    // reaches the caller and this file is just left unregistered.
    try {
      handlerMapping.register(namespace, gloopResolver.resolveService(namespace));

    } catch (Throwable e) {
      this.logger.warn("Tried to register '{}', but got an exception", namespace, e);
    }
  }
}
