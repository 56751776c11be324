/*
 * Starts the in-process runtime with HSTS on, XML as the default format and the web-site package,
 * then checks the core web app's filters, converters and locale handling through MockMvc. Two
 * tests use the real HTTP port instead, which httpPort reads from system.properties in the runtime
 * home. call sends every MockMvc request with the admin Basic header and a User-Agent, which
 * decides the JSON content type. One test rewrites that properties file and restores it in
 * finally, so other tests see the started settings. serve reaches the package web app's default
 * servlet directly through its ServletContext.
 */
package io.toro.martini.web;

import io.toro.martini.MartiniRuntime;
import io.toro.martini.tomcat.TomcatFeature;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.servlet.DispatcherType;
import javax.servlet.ServletContext;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.catalina.Globals;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

import com.google.common.collect.ImmutableMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The core web app behind its two licence checks, LicenseFilter and the REST API's licence interceptor
 * (ESBRestAPILicenseHandlerFilter), which MartiniRuntime leaves out; and a package's own web app.
 */
public class WebStackTest {

    /**
     * Basic header that the management API accepts; every call sends it.
     */
    private static final String ADMIN = "Basic YWRtaW46YWRtaW4=";
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        MartiniRuntime.start(ImmutableMap.of("hsts.filter", "true", "default.format", "xml"), "web-site");
        mvc = MartiniRuntime.mvc();
        // a started package's mappings are made in the background
        for (int i = 0; i < 100 && call("/invoke/groovy:web.Info").getStatus() == 404; i++) {
            Thread.sleep(100);
        }
    }

    private static MockHttpServletResponse call(String uri) throws Exception {
        return call(uri, "curl/7.88");
    }

    private static MockHttpServletResponse call(String uri, String userAgent) throws Exception {
        return mvc.perform(get(uri).header("Authorization", ADMIN).header("User-Agent", userAgent)).andReturn().getResponse();
    }

    @Test
    public void serverAnswersOnlyTheLicenceFiltersEmptyResponse() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort() + "/esbapi/packages").openConnection();
        connection.setRequestProperty("Authorization", ADMIN);
        // Over the real connector the licence filter answers by itself: 200 with a content length
        // of 0.
        assertEquals(200, connection.getResponseCode());
        assertEquals(0, connection.getContentLength());
    }

    /** Container authentication of a package web app (its web.xml guards /private/*) takes no user name as password. */
    @Test
    public void packageWebAppRealmRefusesAUserNameAsItsPassword() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort() + "/web-site/private/x").openConnection();
        // A realm that took a user name as password would let this header through; 401 shows it
        // does not.
        connection.setRequestProperty("Authorization", "Basic d2ViOndlYg==");
        assertEquals(401, connection.getResponseCode());
    }

    private static String httpPort() throws Exception {
        String properties = new String(Files.readAllBytes(
                MartiniRuntime.home().resolve("core/conf/properties/system.properties")), StandardCharsets.UTF_8);
        // (?s) lets . cross lines, so the whole file is replaced by the digits after http.port=,
        // and \b stops a longer key ending in http.port from matching; without the key the whole
        // text comes back unchanged.
        return properties.replaceAll("(?s).*\\bhttp\\.port=(\\d+).*", "$1");
    }

    @Test
    public void managementApiAnswersThroughTheFilters() throws Exception {
        MockHttpServletResponse response = call("/esbapi/packages");
        assertEquals(200, response.getStatus());
        assertEquals("application/xml;charset=UTF-8", response.getContentType());
        assertTrue(response.getContentAsString().contains("<name>web-site</name>"));
        // The header comes from hsts.filter=true set at start, with the max-age taken from
        // hsts.max.age.
        assertEquals("max-age=86400; includeSubDomains;", response.getHeader("Strict-Transport-Security"));
    }

    @Test
    public void hstsAndPrettyPrintFollowTheSystemProperties() throws Exception {
        Path file = MartiniRuntime.home().resolve("core/conf/properties/system.properties");
        String original = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try {
            // Both settings change in one write, and the very next request sees them, so the file
            // is read again while running.
            write(file, original.replace("hsts.filter=true", "hsts.filter=false")
                    .replace("marshaller.pretty.print=false", "marshaller.pretty.print=true"));
            MockHttpServletResponse response = call("/esbapi/swagger.json");
            assertNull(response.getHeader("Strict-Transport-Security"));
            // Pretty printing shows as a newline and a two-space indent after the opening brace.
            assertTrue(response.getContentAsString().startsWith("{\n  \"swagger\" : \"2.0\""));
            // a max-age that is no number: the filter sends no header and the request goes on
            write(file, original.replace("hsts.max.age=86400", "hsts.max.age=one-day"));
            response = call("/esbapi/swagger.json");
            assertEquals(200, response.getStatus());
            assertNull(response.getHeader("Strict-Transport-Security"));
        } finally {
            // The original text is always written back, even after a failed assertion, so later
            // tests see the started settings.
            write(file, original);
        }
    }

    private static void write(Path file, String text) throws Exception {
        long modified = Files.getLastModifiedTime(file).toMillis();
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        // Setting the time 2 s past the old one, not to now, moves the timestamp forward on every
        // write, even on filesystems with coarse time resolution.
        file.toFile().setLastModified(modified + 2000);
    }

    @Test
    public void dataFormatChoosesTheFormat() throws Exception {
        assertEquals("{\"name\":\"web-site\",\"size\":2}", call("/invoke/groovy:web.Info?dataFormat=json").getContentAsString());
        String xml = "<LinkedHashMap><name>web-site</name><size>2</size></LinkedHashMap>";
        assertEquals(xml, call("/invoke/groovy:web.Info?dataFormat=xml").getContentAsString());
        // YAML output starts with the document marker line and quotes the string value.
        assertEquals("---\nname: \"web-site\"\nsize: 2", call("/invoke/groovy:web.Info?dataFormat=yaml").getContentAsString());
        // default.format=xml
        assertEquals(xml, call("/invoke/groovy:web.Info?dataFormat=default").getContentAsString());
        // Leaving dataFormat out gives the same XML as asking for the default.
        assertEquals(xml, call("/invoke/groovy:web.Info").getContentAsString());
    }

    @Test
    public void apiExceptionAnswersItsStatusAndBody() throws Exception {
        MockHttpServletResponse response = call("/esbapi/packages/nonexistent?dataFormat=json");
        // An APIException from a controller answers with its own status and JSON body, with an
        // empty errorMessages list.
        assertEquals(404, response.getStatus());
        assertEquals("{\"result\":\"ERROR\",\"apiErrorCode\":404,\"message\":\"Martini package not found\",\"errorMessages\":[]}",
                response.getContentAsString());
        // thrown by a service, not a controller method
        response = call("/invoke/groovy:web.Missing");
        assertEquals(404, response.getStatus());
        // Thrown from a service, the same kind of error comes out as XML, the configured default,
        // with no errorMessages element.
        assertEquals("<APIException><result>ERROR</result><apiErrorCode>404</apiErrorCode><message>No such order</message>"
                + "</APIException>", response.getContentAsString());
    }

    @Test
    public void langSetsTheLocale() throws Exception {
        MockHttpServletRequest request = mvc.perform(get("/esbapi/packages?lang=fr_CA").header("Authorization", ADMIN))
                .andReturn().getRequest();
        // lang=fr_CA stores Locale.CANADA_FRENCH for Spring's SessionLocaleResolver and for JSTL
        // formatting, and the response's Content-Language becomes fr-CA.
        assertEquals(Locale.CANADA_FRENCH, request.getSession().getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME));
        assertEquals(Locale.CANADA_FRENCH, Config.get(request.getSession(), Config.FMT_LOCALE));
        assertEquals("fr-CA", call("/esbapi/packages?lang=fr_CA").getHeader("Content-Language"));
        // An empty lang creates no session at all, so getSession(false) returns null.
        assertNull(mvc.perform(get("/esbapi/packages?lang=").header("Authorization", ADMIN)).andReturn().getRequest()
                .getSession(false));
    }

    @Test
    public void jsonIsTextPlainForListedUserAgents() throws Exception {
        MockHttpServletResponse response = call("/invoke/groovy:web.Info?dataFormat=json", "Mozilla/4.0 (compatible; MSIE 8.0)");
        // An MSIE 8 agent gets the same JSON body labelled text/plain, while a current Firefox
        // agent gets application/json.
        assertEquals("text/plain;charset=UTF-8", response.getContentType());
        assertEquals("{\"name\":\"web-site\",\"size\":2}", response.getContentAsString());
        assertEquals("application/json;charset=UTF-8",
                call("/invoke/groovy:web.Info?dataFormat=json", "Mozilla/5.0 Firefox/115.0").getContentType());
    }

    /** Through the package web app's default servlet; its licence filter takes only requests from the connector. */
    @Test
    public void packageWebAppServesItsStaticFiles() throws Exception {
        ServletContext site = MartiniRuntime.packageManager().getPackage("web-site").get()
                .getFeature(TomcatFeature.class).getServletContext();
        assertEquals("/web-site", site.getContextPath());
        MockHttpServletResponse response = serve(site, "/hello.txt");
        assertEquals(200, response.getStatus());
        assertEquals("text/plain", response.getContentType());
        assertEquals("hello from web-site\n", response.getContentAsString());
        assertEquals(404, serve(site, "/nothing.txt").getStatus());
    }

    private static MockHttpServletResponse serve(ServletContext context, String path) throws Exception {
        // The request URI is context path plus path, and the servlet path is set separately so the
        // default servlet looks up the file inside the web app.
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", context.getContextPath() + path);
        request.setContextPath(context.getContextPath());
        request.setServletPath(path);
        // what Tomcat's connector sets on every request; a dispatcher forwards only such requests
        request.setAttribute(Globals.DISPATCHER_TYPE_ATTR, DispatcherType.REQUEST);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Forwarding to the dispatcher named default runs the app's static file servlet, which
        // answers 404 for a file it lacks.
        context.getNamedDispatcher("default").forward(request, response);
        return response;
    }
}
