/*
 * Serves the generated API description over HTTP under /esbapi. The JSON and YAML endpoints each
 * ask the injected SwaggerFactory for a document built for the current request and return it
 * unchanged. The output format is left to the media type each endpoint declares. The listing
 * endpoint gathers the URL patterns from every injected provider and returns those that point at a
 * swagger.json document.
 */
package io.toro.martini.web.swagger;

import io.swagger.models.Swagger;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/esbapi")
public class ESBSwaggerController {
    /**
     * Media type declared by the YAML endpoint; it is not one of Spring's built-in MediaType
     * constants.
     */
    private final static String     APPLICATION_YAML_VALUE      = "application/x-yaml";
    private final static String     SWAGGER_JSON                = "swagger.json";
    private final static String     SWAGGER_YAML                = "swagger.yaml";

    private final SwaggerFactory    swaggerFactory;

    private final List<RequestMappingInfoProvider>     providers;

    /**
     * <P>Creates a new {@link ESBSwaggerController} instance.</P>
     */
    @Autowired ESBSwaggerController(SwaggerFactory swaggerFactory, List<RequestMappingInfoProvider> providers) {
        this.swaggerFactory = swaggerFactory;
        this.providers = providers;
    }


    //
    // WEB REQUEST HANDLING

    @RequestMapping(value = "/"+SWAGGER_JSON, method = RequestMethod.GET,
                    produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Swagger> getSwaggerJson(HttpServletRequest request) {
        // The request is passed on so the factory can tailor the document to it, for example its
        // host.
        Swagger swagger = swaggerFactory.get(request);
        return ResponseEntity.ok(swagger);
    }

    @RequestMapping(value = "/"+SWAGGER_YAML, method = RequestMethod.GET,
                    produces = APPLICATION_YAML_VALUE)
    public ResponseEntity<Swagger>  getSwaggerYaml(HttpServletRequest request) {
        Swagger swagger = swaggerFactory.get(request);
        return ResponseEntity.ok(swagger);
    }

    @RequestMapping(value = "/list/apis", method = RequestMethod.GET,
                    produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Collection<String>> getSwagger(Authentication authentication) {
        // Flattens every mapping key of every provider into its URL patterns and keeps only those
        // ending in "/swagger.json". For example, "/api/orders/swagger.json" stays and
        // "/api/orders/items" is dropped. The TreeSet removes duplicates and sorts the result.
        Set<String> apis = providers.stream()
                                    .flatMap(p -> p.get().keySet().stream())
                                    .flatMap(r -> r.getPatternsCondition().getPatterns().stream())
                                    .filter(p -> p.endsWith('/'+SWAGGER_JSON))
                                    .collect(Collectors.toCollection(TreeSet::new));
        // Only authenticated callers see this controller's own document in the list.
        if (authentication != null) apis.add("/esbapi/"+SWAGGER_JSON);

        return ResponseEntity.ok(apis);
    }

}
