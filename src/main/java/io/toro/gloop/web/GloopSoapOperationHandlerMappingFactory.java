/*
 * Builds one SOAP operation handler mapping per package and fills it from the package's .api
 * files. Each mapping gets the package's resolver and interceptors, the documentation supplier
 * held when it is created, and the order LOWEST_PRECEDENCE - 10. register reads each file with the
 * extension "api", unmarshals it and keeps only SoapApi results, logging any failure instead of
 * throwing it.
 */
package io.toro.gloop.web;

import io.toro.gloop.api.Api;
import io.toro.gloop.api.soap.SoapApi;
import io.toro.gloop.resolver.GloopResolver;
import io.toro.martini.ipackage.GloopFeature;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.fs.PackagePath;
import io.toro.martini.web.BasePackageHandlerMappingFactory;

import java.nio.charset.Charset;
import java.util.function.Supplier;

import okio.BufferedSource;
import okio.Okio;

import org.springframework.core.Ordered;

/**
 * Creates SOAP operation handler mappings for each package.
 */
final class GloopSoapOperationHandlerMappingFactory extends BasePackageHandlerMappingFactory<GloopSoapOperationHandlerMapping> {

  private final String basePath;

  /**
   * Handed to every mapping created after it is set; mappings created before it is set, or when it
   * is never set, get null.
   */
  private Supplier<String> documentation;

  GloopSoapOperationHandlerMappingFactory(String basePath) {
    this.basePath = basePath;
  }

  public void setDocumentation(Supplier<String> documentation) {
    this.documentation = documentation;
  }

  @Override protected GloopSoapOperationHandlerMapping doCreate(MartiniPackage thePackage) {
    GloopResolver resolver = thePackage.getFeature(GloopFeature.class)
        .getGloopResolver();

    GloopSoapOperationHandlerMapping mapping = new GloopSoapOperationHandlerMapping(this.basePath, resolver);
    mapping.setInterceptors(getHandlerInterceptors(thePackage));
    mapping.setDocumentation(this.documentation);

    // Comes after the REST (-25) and ad-hoc (-15) mappings, making it the last of the three to
    // be consulted.
    mapping.setOrder(Ordered.LOWEST_PRECEDENCE - 10);

    return mapping;
  }

  @Override protected void register(
      MartiniPackage thePackage,
      GloopSoapOperationHandlerMapping handlerMapping,
      String namespace,
      PackagePath path) {

    /* Only register `.api` files */
    if (!path.getExtension()
        .filter("api"::equals)
        .isPresent()) {
      // Skips files whose extension is not exactly "api", and files with no extension.
      return;
    }

    try (BufferedSource buffer = Okio.buffer(Okio.source(path.getInputStream()))) {
      // Decoded with the JVM's default charset, just as in the REST factory.
      String content = buffer.readString(Charset.defaultCharset());

      Api api = Api.unmarshall(namespace, content);
      // RestApi results from the same file are left to the REST factory.
      if (api instanceof SoapApi) {
        handlerMapping.register(namespace, (SoapApi) api);
      }

    } catch (Throwable e) {
      // Any failure is logged with the namespace and swallowed, so that file stays unregistered.
      this.logger.warn("Tried to register '{}', but got an exception", namespace, e);
    }
  }
}
