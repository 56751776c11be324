/*
 * End-to-end tests that invoke, map, recompile and secure the services of one test package through
 * MockMvc. start boots the shared runtime with basic authentication enabled for the REST API. It
 * then waits until the first service answers, because mappings appear in the background. Tests
 * call /invoke and /api for services and /esbapi for service-group listing, validation and access
 * control. Some tests stop, restart or change the package and its access lists, and each one
 * restores the state the others rely on.
 */
package io.toro.martini.invoker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.MartiniRuntime;
import io.toro.martini.exception.ToroRuntimeException;
import io.toro.martini.ipackage.GroovyFeature;
import io.toro.martini.ipackage.PackageManager;
import io.toro.martini.ipackage.fs.PackageFileSystem;
import io.toro.martini.ipackage.fs.WriteOption;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Services of the package services-app (src/test/resources/packages): a Groovy script, Groovy classes (Who uses
 * {@code esb}), a Spring bean of one of them, an {@code @RequestMapping} class and startup/shutdown services in its descriptor.
 */
public class ServicesTest {

    private static final String PACKAGE = "services-app";
    private static final String GROUPS = "/esbapi/packages/" + PACKAGE + "/service-groups";
    /**
     * Authorization header value sent to the /esbapi endpoints and to ACL-guarded services.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all tests; it is built after the runtime starts and has no REST API licence
     * interceptor.
     */
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        MartiniRuntime.start(Collections.singletonMap("api.basic.auth", "true"), PACKAGE);
        mvc = MartiniRuntime.mvc();
        // a started package's mappings are made in the background
        awaitBody(get("/invoke/groovy:services.Hello"), "Hello, world!");
    }

    @Test
    public void invokesScriptClassAndBeanServices() throws Exception {
        // Covers three ways in: a script with a query parameter, a class method with a JSON body,
        // and a Spring bean with query parameters.
        mvc.perform(get("/invoke/groovy:services.Hello").param("name", "Bob")).andExpect(content().string("Hello, Bob!"));
        mvc.perform(post("/invoke/groovy:services.Calc/add").contentType(MediaType.APPLICATION_JSON).content("{\"a\":2,\"b\":40}"))
                .andExpect(content().string("42"));
        mvc.perform(get("/invoke/bean:calculator/add").param("a", "3").param("b", "4")).andExpect(content().string("7"));
    }

    @Test
    public void invokeOfUnknownServiceOrBadArgumentFails() throws Exception {
        mvc.perform(get("/invoke/groovy:services.Nope")).andExpect(status().isNotFound());
        mvc.perform(get("/invoke/groovy:services.Calc/nope")).andExpect(status().isNotFound());
        // A non-numeric value for an int parameter is refused with 400 instead of reaching the
        // method.
        mvc.perform(get("/invoke/groovy:services.Calc/add").param("a", "x").param("b", "1")).andExpect(status().isBadRequest());
    }

    @Test
    public void requestMappedGroovyClassIsServedUnderApi() throws Exception {
        // The mapped class answers with its path segment upper-cased, and an unmapped path under
        // /api gives 404.
        mvc.perform(get("/api/echo/hi")).andExpect(content().string("HI"));
        mvc.perform(get("/api/nope")).andExpect(status().isNotFound());
    }

    @Test
    public void startupAndShutdownServicesRunAndNewCodeIsCompiledOnLoad() throws Exception {
        // the descriptor names a missing service first: it is skipped, the next one still runs
        for (int i = 0; i < 50 && System.getProperty("services-app.lifecycle") == null; i++) {
            Thread.sleep(100);
        }
        // The startup service sets this property in the background, so the loop above waits up to
        // about 5 seconds before this check.
        assertEquals("started services-app", System.getProperty("services-app.lifecycle"));

        PackageManager manager = MartiniRuntime.packageManager();
        // Stopping runs the shutdown service before it returns, so the property has already
        // changed.
        manager.stopPackage(PACKAGE, false);
        assertEquals("stopping services-app", System.getProperty("services-app.lifecycle"));

        // Written straight to disk while the package is stopped, so only the unload and start
        // below can pick it up.
        Files.write(MartiniRuntime.home().resolve("packages/services-app/code/services/Later.groovy"),
                "package services\n'later'\n".getBytes(StandardCharsets.UTF_8));
        manager.unloadPackage(PACKAGE, false);
        // Restarts the package, leaving it STARTED for the other tests in this class.
        manager.startPackage(PACKAGE, false);
        assertEquals("started services-app", System.getProperty("services-app.lifecycle"));
        // awaitBody returns the last body even when it times out, so this assertion fails if the
        // new class never answers.
        assertEquals("later", awaitBody(get("/invoke/groovy:services.Later"), "later"));
    }

    @Test
    public void changedCodeIsCompiledAndServedAndDeletedCodeGone() throws Exception {
        PackageFileSystem fs = MartiniRuntime.rootWebContext().getBean("packageFileSystem", PackageFileSystem.class);
        for (String version : new String[] {"v1", "v2"}) {
            // Written through the package file system bean; in the second round v2 replaces v1,
            // and the service must then answer v2.
            fs.resolvePath(PACKAGE, "code/services/Fresh.groovy").write(
                    ("package services\n'" + version + "'\n").getBytes(StandardCharsets.UTF_8), WriteOption.REPLACE_EXISTING);
            assertEquals(version, awaitBody(get("/invoke/groovy:services.Fresh"), version));
        }
        // a deleted source takes its classes along
        fs.resolvePath(PACKAGE, "code/services/Fresh.groovy").delete();
        // Waits until the invocation answers with an empty body, then checks that the answer is a
        // 404.
        awaitBody(get("/invoke/groovy:services.Fresh"), "");
        mvc.perform(get("/invoke/groovy:services.Fresh")).andExpect(status().isNotFound());
    }

    @Test
    public void listsServiceGroups() throws Exception {
        // type=bean narrows the listing to bean groups, and the calculator bean is the only one.
        JsonNode groups = json(get(GROUPS).param("type", "bean").header("Authorization", ADMIN));
        assertEquals(1, groups.get("totalResults").asInt());
        assertEquals("bean:calculator[]services.Calc", groups.at("/items/0/serviceString").asText());
        assertEquals("public int services.Calc.add(int,int)", groups.at("/items/0/services/0/name").asText());
        // An unknown package gives an empty listing, not an error status.
        assertEquals(0, json(get("/esbapi/packages/nope/service-groups").header("Authorization", ADMIN)).get("totalResults").asInt());
        // Without credentials the REST API answers 401.
        mvc.perform(get(GROUPS)).andExpect(status().isUnauthorized());
    }

    @Test
    public void savedAccessControlGuardsTheGroup() throws Exception {
        // saved and checked under the group id of the request, also for a bean whose container name differs
        String acl = GROUPS + "/bean:calculator/acl";
        String body = "{\"users\":[\"admin\"],\"groups\":[]}";
        // Grants the group to admin alone.
        mvc.perform(post(acl).header("Authorization", ADMIN).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk());
        assertEquals(MAPPER.readTree(body), json(get(acl).header("Authorization", ADMIN)));

        MockHttpServletRequestBuilder add = get("/invoke/bean:calculator/add").param("a", "3").param("b", "4");
        // With the ACL saved, an anonymous call is refused and admin's call succeeds.
        mvc.perform(add).andExpect(status().isUnauthorized());
        mvc.perform(add.header("Authorization", ADMIN)).andExpect(content().string("7"));
        // Clears the ACL again, so the anonymous calls in other tests still pass.
        mvc.perform(post(acl).header("Authorization", ADMIN).contentType(MediaType.APPLICATION_JSON)
                .content("{\"users\":[],\"groups\":[]}")).andExpect(status().isOk());

        // Saving an ACL for an unknown class does not turn into an error status: the exception
        // escapes MockMvc wrapped, with a ToroRuntimeException as its cause.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(post(GROUPS + "/groovy:services.Nope/acl")
                .header("Authorization", ADMIN).contentType(MediaType.APPLICATION_JSON).content(body)));
        assertTrue(e.getCause() instanceof ToroRuntimeException);
        // Reading the ACL of an unknown group gives an empty body, while an unknown type prefix is
        // refused with 400.
        mvc.perform(get(GROUPS + "/groovy:services.Nope/acl").header("Authorization", ADMIN)).andExpect(content().string(""));
        mvc.perform(post(GROUPS + "/nope:services.Echo/acl").header("Authorization", ADMIN)
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isBadRequest());
    }

    @Test
    public void instanceMethodSeesItsPackageFromTheFirstCall() throws Exception {
        mvc.perform(get("/invoke/groovy:services.Who/packageName")).andExpect(content().string(PACKAGE));
    }

    @Test
    public void staticMethodOfAGroovyClassUsesEsb() throws Exception {
        mvc.perform(get("/invoke/groovy:services.Who/staticPackageName")).andExpect(content().string(PACKAGE));
    }

    @Test
    public void validatesQualifiedServiceNames() throws Exception {
        // A qualified name is the group string, then '#', then the method's full signature.
        String add = "groovy:services.Calc#public int services.Calc.add(int,int)";
        JsonNode valid = json(post(GROUPS + "/validate").header("Authorization", ADMIN).contentType(MediaType.APPLICATION_JSON)
                .content("[\"" + add + "\", \"groovy:services.Calc#nope\", \"services.Calc\"]"));
        // The wrong method name and the name without a type prefix both map to false. An unknown
        // package gives 404 here, unlike the listing.
        assertEquals(MAPPER.valueToTree(Map.of(add, true, "groovy:services.Calc#nope", false, "services.Calc", false)), valid);
        mvc.perform(post("/esbapi/packages/nope/service-groups/validate").header("Authorization", ADMIN)
                .contentType(MediaType.APPLICATION_JSON).content("[]")).andExpect(status().isNotFound());
    }

    @Test
    public void failingScriptStillClosesItsVariables() throws Exception {
        Path file = Files.createTempFile("failing", ".txt");
        // The script writes to the given file and then throws, and the exception escapes MockMvc.
        assertThrows(Exception.class, () -> mvc.perform(get("/invoke/groovy:services.Failing").param("path", file.toString())));
        // The text is present only if what the script wrote reached the file despite the failure.
        assertEquals("written before the failure", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Runs without a binding get one of their own: none sees another's variables, and a delegate alone needs none. */
    @Test
    public void scriptRunsKeepTheirVariablesApart() throws Exception {
        GroovyCompilerEngine engine = compilerEngine();
        engine.evaluate("Assigns", "leaked = 'yes'", null, false);
        // A variable assigned without a declaration in the first run must not appear in the second
        // run's binding.
        assertEquals(false, engine.evaluate("Reads", "binding.hasVariable('leaked')", null, false));
        assertEquals(1, (int) engine.parseAsRunnable("Delegated", "x = 1; x", false).run(null, () -> null));
    }

    /** The same text compiled again under another name reuses the cached syntax tree and still writes every class. */
    @Test
    public void recompiledScriptUnderAnotherNameKeepsItsOtherClasses() throws Exception {
        String text = "class Extra {}\n'script'\n";
        Path first = Files.createTempDirectory("first");
        Path second = Files.createTempDirectory("second");
        compilerEngine().compile("First", text, first, true);
        // Compiling the same text a second time must still write Extra.class into the second
        // folder, next to the script class.
        compilerEngine().compile("Second", text, second, true);
        assertTrue(Files.exists(second.resolve("Second.class")));
        assertTrue(Files.exists(second.resolve("Extra.class")));
    }

    private static GroovyCompilerEngine compilerEngine() {
        // Optional.get throws if the package is absent; start loads it before any test runs.
        return MartiniRuntime.packageManager().getPackage(PACKAGE).get().getFeature(GroovyFeature.class).getCompilerEngine();
    }

    private static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        // Parses the response body whatever the status code is.
        return MAPPER.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    /**
     * The body once the request answers {@code expected} (code is compiled and mapped in the background).
     */
    private static String awaitBody(MockHttpServletRequestBuilder request, String expected) throws Exception {
        String body = null;
        // Sleeps before every attempt and tries up to 150 times, about 15 seconds. body starts as
        // null, so at least one request is made. The method never fails on timeout; it just
        // returns the last body.
        for (int i = 0; i < 150 && !expected.equals(body); i++) {
            Thread.sleep(100);
            MockHttpServletResponse response = mvc.perform(request).andReturn().getResponse();
            body = response.getContentAsString();
        }
        return body;
    }
}
