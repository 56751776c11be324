/*
 * Builds one REST operation handler mapping per package and fills it from the package's .api
 * files. doCreate gives each mapping the package's Gloop resolver and interceptors, the current
 * content negotiation manager, and the order LOWEST_PRECEDENCE - 25. register then reads each
 * matching file, unmarshals it and registers only RestApi results. setContentNegotiationManager
 * has to be called before mappings are created, because doCreate copies whatever value is set at
 * that moment, including null.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.Api;
import io.toro.gloop.api.rest.RestApi;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.martini.ipackage.GloopFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.web.BasePackageHandlerMappingFactory;

import java.nio.charset.Charset;

import okio.BufferedSource;
import okio.Okio;

import org.springframework.core.Ordered;
import org.springframework.web.accept.ContentNegotiationManager;

/**
 * Creates REST operation handler mappings for each package.
 */
final class GloopRestOperationHandlerMappingFactory extends BasePackageHandlerMappingFactory<GloopRestOperationHandlerMapping> {

  private final String basePath;

  private ContentNegotiationManager contentNegotiationManager;

  GloopRestOperationHandlerMappingFactory(String basePath) {
    this.basePath = basePath;
  }

  public void setContentNegotiationManager(ContentNegotiationManager contentNegotiationManager) {
    this.contentNegotiationManager = contentNegotiationManager;
  }

  /**
   * The order value set here is lower than the ad-hoc (-15) and SOAP (-10) mappings, so REST
   * operations are matched first.
   */
  @Override protected GloopRestOperationHandlerMapping doCreate(MartiniPackage thePackage) {
    GloopResolver resolver = thePackage.getFeature(GloopFeature.class)
        .getGloopResolver();

    GloopRestOperationHandlerMapping mapping = new GloopRestOperationHandlerMapping(this.basePath, resolver);
    mapping.setContentNegotiationManager(this.contentNegotiationManager);
    mapping.setInterceptors(getHandlerInterceptors(thePackage));

    // Should process before loose GloopSoapOperationHandlerMapping
    mapping.setOrder(Ordered.LOWEST_PRECEDENCE - 25);

    return mapping;
  }

  @Override protected void register(
      MartiniPackage thePackage,
      GloopRestOperationHandlerMapping handlerMapping,
      String namespace,
      PackagePath path) {

    /* Only register `.api` files */
    if (!path.getFileName().orElse("").endsWith(".api")) {
      // Files whose name does not end in ".api", or that have no file name, are skipped.
      return;
    }

    try (BufferedSource buffer = Okio.buffer(Okio.source(path.getInputStream()))) {
      // Decoded with the JVM's default charset, so non-ASCII content depends on the platform
      // setting.
      String content = buffer.readString(Charset.defaultCharset());

      Api api = Api.unmarshall(namespace, content);
      // Other kinds of API, such as SOAP, are ignored here; the SOAP factory reads the same files
      // and keeps those instead.
      if (api instanceof RestApi) {
        handlerMapping.register(namespace, (RestApi) api);
      }

    } catch (Throwable e) {
      // Read, parse and registration failures are logged and swallowed, so no failure reaches the
      // caller and this file simply stays unregistered.
      this.logger.warn("Tried to register '{}', but got an exception", namespace, e);
    }
  }
}
