/*
 * Wraps a request-handling function in a fixed handler object, so that the single reflective
 * method INVOKE_METHOD can be registered with Spring MVC for many different definitions. Each call
 * sets a no-cache header, adds a wildcard CORS header when enabled, and returns the function's
 * result in a 200 response.
 */
package io.toro.gloop.web;

import io.toro.martini.properties.SystemPropertiesProvider;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.util.ReflectionUtils;

final class GloopRestDefinition {
  private static final String CACHE_CONTROL = "no-cache, no-store, max-age=0, must-revalidate";

  /**
   * Looked up once, by name and parameter types. ReflectionUtils.findMethod returns null if no
   * method matches, so renaming invoke or changing its parameters leaves this null.
   */
  static final Method INVOKE_METHOD = ReflectionUtils.findMethod(GloopRestDefinition.class,
      "invoke",
      HttpServletRequest.class,
      HttpServletResponse.class
  );

  private final String name;
  private final BiFunction<HttpServletRequest, HttpServletResponse, Object> function;

  GloopRestDefinition(
      String name,
      BiFunction<HttpServletRequest, HttpServletResponse, Object> function
  ) {
    this.name = Objects.requireNonNull(name, "null name");
    this.function = Objects.requireNonNull(function, "null function");
  }

  @SuppressWarnings("unused")
  ResponseEntity<Object> invoke(
      HttpServletRequest request,
      HttpServletResponse response
  ) {
    response.setHeader("cache-control", CACHE_CONTROL);

    SystemPropertiesProvider systemPropertiesProvider = SystemPropertiesProvider.get();
    // The cors.allowed property is read on every call, defaulting to false, so changing it takes
    // effect without registering the definition again.
    if (systemPropertiesProvider.getBoolean("cors.allowed", false)) {
      response.setHeader("Access-Control-Allow-Origin", "*");
    }

    return ResponseEntity.ok(this.function.apply(request, response));
  }

  @Override public String toString() {
    return "Definition[" + this.name + "]";
  }
}
