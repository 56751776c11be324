/*
 * Serves definition documents for each registered Gloop REST API under basePath/namespace: Swagger
 * and OpenAPI as JSON and YAML, and Postman as JSON. Nothing is scanned at startup. A caller
 * passes each API to detectHandlerMethods, which builds one GloopRestDefinition per format. Its
 * function renders the document from the current request's host, port and scheme. Each handler is
 * wrapped in a GloopOperationHandler carrying the API and registered with a hand-built
 * RequestMappingInfo, so the superclass's discovery hooks go unused. The providers and
 * definitionBasePath are read when a request arrives, so setting them after registration still
 * takes effect.
 */
package io.toro.gloop.web;

import com.google.common.collect.ImmutableList;

import io.swagger.models.Scheme;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.toro.gloop.api.Api;
import io.toro.gloop.web.api.GloopRestApi;
import io.toro.martini.UrlMethods;
import io.toro.martini.properties.SystemPropertiesProvider;
import io.toro.martini.web.openapi.GloopRestApiToOpenApi;
import io.toro.martini.web.openapi.OpenApiSecuritySchemesProvider;
import io.toro.martini.web.postman.GloopRestApiToPostman;
import io.toro.martini.web.swagger.GloopRestApiToSwagger;
import io.toro.martini.web.swagger.SwaggerSecurityDefinitionsProvider;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import okhttp3.HttpUrl;

import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

/**
 * Serves Swagger, OpenAPI and Postman definitions of Gloop REST APIs.
 */
public final class GloopRestDefinitionHandlerMapping extends RequestMappingInfoHandlerMapping {

  private final String basePath;

  /**
   * Optional, and shared by the Swagger and Postman documents; when it is null, both carry no
   * security schemes.
   */
  private SwaggerSecurityDefinitionsProvider swaggerSecurityDefinitionsProvider;
  /**
   * Optional; when it is null, the OpenAPI document carries no security schemes.
   */
  private OpenApiSecuritySchemesProvider openApiSecuritySchemesProvider;

  /**
   * Base path that the rendered documents announce, not the path they are served from. Swagger
   * uses it as given, OpenAPI adds a leading slash if one is missing, and Postman appends it to
   * the host unchanged.
   */
  private String definitionBasePath = "/";

  GloopRestDefinitionHandlerMapping(String basePath) {
    this.basePath = basePath;
  }

  public void setDefinitionBasePath(String definitionBasePath) {
    this.definitionBasePath = definitionBasePath;
  }

  public void setOpenApiSecuritySchemesProvider(
      OpenApiSecuritySchemesProvider openApiSecuritySchemesProvider) {
    this.openApiSecuritySchemesProvider = openApiSecuritySchemesProvider;
  }

  public void setSwaggerSecurityDefinitionsProvider(
      SwaggerSecurityDefinitionsProvider swaggerSecurityDefinitionsProvider) {
    this.swaggerSecurityDefinitionsProvider = swaggerSecurityDefinitionsProvider;
  }

  /**
   * Leaving this empty keeps the superclass from scanning application beans at startup, a scan
   * that would call the unsupported isHandler.
   */
  @Override protected void initHandlerMethods() {
    // Handlers are registered per API through detectHandlerMethods
  }

  /**
   * Create and register new "handlers" to dynamically render APIs.
   */
  @SuppressWarnings("DuplicatedCode")
  void detectHandlerMethods(String namespace, GloopRestApi api) {
    // Adds five routes for the namespace: swagger.json, swagger.yaml, openapi.json, openapi.yaml
    // and postman.json.
    registerSwagger(namespace, api);
    registerOpenApi(namespace, api);
    registerPostman(namespace, api);
  }

  private void registerSwagger(String namespace, GloopRestApi gra) {

    BiFunction<HttpServletRequest, HttpServletResponse, Object> fn = (req, resp) -> {
      Map<String, SecuritySchemeDefinition> securitySchemes = Collections.emptyMap();
      if (this.swaggerSecurityDefinitionsProvider != null) {
        securitySchemes = this.swaggerSecurityDefinitionsProvider.get(req, gra);
      }

      // Swagger's host omits the port when it is the scheme's default. An HTTPS request on 443
      // gives just the server name, while an HTTP request on 8080 gives the name followed by
      // ":8080".
      String host = req.getServerName();
      if (req.getServerPort() != (req.isSecure() ? 443 : 80)) {
        host += ":" + req.getServerPort();
      }

      // Only the scheme of the current request is listed, so a document fetched over HTTP
      // advertises HTTP alone.
      List<Scheme> schemes = ImmutableList.of(req.isSecure() ? Scheme.HTTPS : Scheme.HTTP);

      GloopRestApiToSwagger function = new GloopRestApiToSwagger(
          host,
          schemes,
          this.definitionBasePath,
          securitySchemes
      );

      return function.apply(gra);
    };

    String name = "Swagger[" + namespace + "]";
    // The JSON and YAML routes share this one handler; only the produces value on each mapping
    // separates them.
    GloopRestDefinition handler = new GloopRestDefinition(name, fn);

    RequestMappingInfo json = RequestMappingInfo.paths(this.basePath + "/" + namespace + "/swagger.json")
        .mappingName(name + ".json")
        .methods(RequestMethod.GET)
        .produces("application/json")
        .build();
    registerHandlerMethod(handler, GloopRestDefinition.INVOKE_METHOD, json, gra);

    RequestMappingInfo yaml = RequestMappingInfo.paths(this.basePath + "/" + namespace + "/swagger.yaml")
        .mappingName(name + ".yaml")
        .methods(RequestMethod.GET)
        .produces("application/x-yaml")
        .build();
    registerHandlerMethod(handler, GloopRestDefinition.INVOKE_METHOD, yaml, gra);
  }

  private void registerOpenApi(String namespace, GloopRestApi gra) {

    BiFunction<HttpServletRequest, HttpServletResponse, Object> fn = (req, resp) -> {
      String serverName = UrlMethods.constructUrl(req);
      HttpUrl serverUrl = HttpUrl.parse(serverName);
      // HttpUrl.parse returns null for input it cannot parse, which is treated as impossible for a
      // URL built from the request.
      if (serverUrl == null) {
        throw new AssertionError("Didn't expect UrlMethods.constructUrl to return an invalid URL");
      }

      String apiPrefix = this.definitionBasePath;
      // OkHttp's encodedPath rejects a path without a leading slash, so a prefix such as "api"
      // becomes "/api".
      if (!apiPrefix.startsWith("/")) {
        apiPrefix = "/" + apiPrefix;
      }

      serverUrl = serverUrl.newBuilder()
          .encodedPath(apiPrefix)
          .build();

      Map<String, SecurityScheme> securitySchemes = Collections.emptyMap();
      if (this.openApiSecuritySchemesProvider != null) {
        securitySchemes = this.openApiSecuritySchemesProvider.get(req, gra);
      }

      GloopRestApiToOpenApi function = new GloopRestApiToOpenApi(
          serverUrl,
          securitySchemes
      );

      return function.apply(gra);
    };

    String name = "OpenAPI[" + namespace + "]";
    GloopRestDefinition handler = new GloopRestDefinition(name, fn);

    RequestMappingInfo json = RequestMappingInfo.paths(this.basePath + "/" + namespace + "/openapi.json")
        .mappingName(name + ".json")
        .methods(RequestMethod.GET)
        .produces("application/json")
        .build();
    registerHandlerMethod(handler, GloopRestDefinition.INVOKE_METHOD, json, gra);

    RequestMappingInfo yaml = RequestMappingInfo.paths(this.basePath + "/" + namespace + "/openapi.yaml")
        .mappingName(name + ".yaml")
        .methods(RequestMethod.GET)
        .produces("application/x-yaml")
        .build();
    registerHandlerMethod(handler, GloopRestDefinition.INVOKE_METHOD, yaml, gra);
  }

  private void registerPostman(String namespace, GloopRestApi gra) {
    BiFunction<HttpServletRequest, HttpServletResponse, Object> fn = (req, resp) -> {
      Map<String, SecuritySchemeDefinition> securitySchemes = Collections.emptyMap();
      // Postman reuses the Swagger security provider, since its schemes are of the Swagger type.
      if (this.swaggerSecurityDefinitionsProvider != null) {
        securitySchemes = this.swaggerSecurityDefinitionsProvider.get(req, gra);
      }

      String host = UrlMethods.constructUrl(req);

      // Plain string concatenation, with no slash added between the URL and definitionBasePath,
      // unlike the OpenAPI path.
      GloopRestApiToPostman function = new GloopRestApiToPostman(host + this.definitionBasePath, securitySchemes);
      // Passed as a supplier that reads api.basic.auth, defaulting to false.
      function.setBasicAuth(() -> SystemPropertiesProvider.get().getBoolean("api.basic.auth", false));
      return function.apply(gra);
    };

    String name = "Postman[" + namespace + "]";
    GloopRestDefinition handler = new GloopRestDefinition(name, fn);

    RequestMappingInfo json = RequestMappingInfo.paths(this.basePath + "/" + namespace + "/postman.json")
        .mappingName(name + ".json")
        .methods(RequestMethod.GET)
        .produces("application/json")
        .build();
    // Postman gets only a JSON route.
    registerHandlerMethod(handler, GloopRestDefinition.INVOKE_METHOD, json, gra);
  }

  /**
   * Reached only through the superclass's bean detection, which the empty initHandlerMethods never
   * starts.
   */
  @Override protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
    throw new UnsupportedOperationException("Intentionally unimplemented");
  }

  @Override protected Set<String> getMappingPathPatterns(RequestMappingInfo mapping) {
    return mapping.getPatternsCondition()
        .getPatterns();
  }

  /**
   * Returns null when the request fails the path, method or produces condition, which excludes
   * this mapping.
   */
  @Override protected RequestMappingInfo getMatchingMapping(RequestMappingInfo mapping, HttpServletRequest request) {
    return mapping.getMatchingCondition(request);
  }

  @Override protected boolean isHandler(Class<?> beanType) {
    throw new UnsupportedOperationException("Intentionally unimplemented");
  }

  /**
   * The superclass's registerHandlerMethod calls this with the handler passed below and a null
   * method. Returning the GloopOperationHandler unchanged keeps the attached API and avoids
   * wrapping it again.
   */
  @Override protected final HandlerMethod createHandlerMethod(Object handler, Method method) {
    if (handler instanceof GloopOperationHandler) {
      return ((HandlerMethod) handler);
    } else {
      return super.createHandlerMethod(handler, method);
    }
  }

  @SuppressWarnings("SameParameterValue")
  private void registerHandlerMethod(Object handler, Method method, RequestMappingInfo mapping, Api api) {
    // Calls super directly, bypassing the override above, to build the plain HandlerMethod. It
    // then wraps that HandlerMethod with the API and registers the wrapper with a null method,
    // which works only because the override returns the wrapper as it is.
    HandlerMethod handlerMethod = super.createHandlerMethod(handler, method);
    super.registerHandlerMethod(new GloopOperationHandler(handlerMethod, api), null, mapping);
  }
}
