/*
 * Checks that the Swagger document served under /esbapi covers the management routes. The test
 * reads the document as JSON, collects the request mappings from the dispatcher servlet's context,
 * and, for every route of the management and rest.action controllers, asserts that an operation
 * exists and that each path variable is declared as a path parameter. It then spot-checks one
 * operation and one definition and compares the YAML form with the JSON one. It also shows that
 * the list of documents has one entry for the admin credential and is empty for a request without
 * a credential.
 */
package io.toro.martini.web.swagger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.toro.martini.MartiniRuntime;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.FrameworkServlet;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

public class ESBSwaggerControllerTest {

    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        MartiniRuntime.start();
        mvc = MartiniRuntime.mvc();
    }

    private static String body(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    private static MockHttpServletRequestBuilder admin(String url) {
        // Adds a fixed Basic credential; requests built with a plain get carry none.
        return get(url).header("Authorization", "Basic YWRtaW46YWRtaW4=");
    }

    @Test
    public void documentDescribesEveryManagementRoute() throws Exception {
        JsonNode doc = new ObjectMapper().readTree(body(admin("/esbapi/swagger.json")));
        // The attribute named by FrameworkServlet's prefix plus dispatcher holds the web context
        // of the servlet named dispatcher, whose handler mappings list the routes.
        WebApplicationContext dispatcher = (WebApplicationContext) MartiniRuntime.rootWebContext().getServletContext()
                .getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "dispatcher");
        int routes = 0;
        for (RequestMappingInfoHandlerMapping mapping : dispatcher.getBeansOfType(RequestMappingInfoHandlerMapping.class).values()) {
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : mapping.getHandlerMethods().entrySet()) {
                String controller = entry.getValue().getBeanType().getName();
                // Only controllers in these two packages are held to the document; other mappings
                // are skipped and not counted.
                if (!controller.startsWith("io.toro.martini.web.management.") && !controller.startsWith("io.toro.martini.rest.action.")) {
                    continue;
                }
                for (String pattern : entry.getKey().getPatternsCondition().getPatterns()) {
                    // A mapping that declares no HTTP method has an empty method set, so it is
                    // neither checked nor counted.
                    for (RequestMethod method : entry.getKey().getMethodsCondition().getMethods()) {
                        // path never returns null: a missing path or method gives a MissingNode,
                        // which fails isObject with the method and pattern as the message.
                        JsonNode operation = doc.path("paths").path(pattern).path(method.name().toLowerCase());
                        assertTrue(method + " " + pattern, operation.isObject());
                        Set<String> pathParameters = new HashSet<>();
                        operation.path("parameters").forEach(p -> {
                            if ("path".equals(p.path("in").asText())) pathParameters.add(p.path("name").asText());
                        });
                        // Captures each variable name up to a colon or closing brace, so a
                        // constrained variable such as {name:.+} gives just name.
                        Matcher variable = Pattern.compile("\\{([^}:]+)").matcher(pattern);
                        while (variable.find()) {
                            assertTrue(method + " " + pattern + " lacks " + variable.group(1), pathParameters.contains(variable.group(1)));
                        }
                        routes++;
                    }
                }
            }
        }
        // A floor that fails the test if the loop checked almost nothing, for example when the
        // package filter matches no controller.
        assertTrue(routes > 30);
        // at takes a JSON Pointer in which ~1 stands for a slash, so this reads the get operation
        // under the path /esbapi/packages/{name}.
        assertEquals("getPackage", doc.at("/paths/~1esbapi~1packages~1{name}/get/operationId").asText());
        assertEquals("#/definitions/Package", doc.at("/paths/~1esbapi~1packages~1{name}/get/responses/200/schema/$ref").asText());
        assertEquals("string", doc.at("/definitions/Package/properties/name/type").asText());
        assertEquals("multipart/form-data", doc.at("/paths/~1esbapi~1packages~1upload/post/consumes/0").asText());

        // The YAML document must parse to the same tree as the JSON one.
        assertEquals(doc, new ObjectMapper(new YAMLFactory()).readTree(body(admin("/esbapi/swagger.yaml"))));
        assertEquals("[\"/esbapi/swagger.json\"]", body(admin("/esbapi/list/apis")));
    }

    @Test
    public void guestReadsTheDocumentButNoListOfIt() throws Exception {
        // Without a credential the document is still served, but the listing is an empty array.
        assertEquals("Management API", new ObjectMapper().readTree(body(get("/esbapi/swagger.json"))).at("/info/title").asText());
        assertEquals("[]", body(get("/esbapi/list/apis")));
    }
}
