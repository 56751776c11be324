/*
 * Contract for producing the Swagger model that is returned for a given HTTP request.
 */
package io.toro.martini.web.swagger;

import io.swagger.models.Swagger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the Swagger document served for a request.
 */
public interface SwaggerFactory {

    Swagger get(HttpServletRequest request);
}
