/*
 * Exercises the package management routes through MockMvc against a runtime started with three
 * packages, checking both the HTTP answers and their effects on disk and in the package manager.
 * call sends each request with a Basic header and asserts the expected status, reporting the body
 * on failure. json, state, descriptor, packageFolder and entries then read the response, the live
 * package state, package.xml or a zip. All tests share the one runtime, so packages that a test
 * creates stay for the tests that run after it.
 */
package io.toro.martini.web.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.martini.MartiniRuntime;
import io.toro.martini.ipackage.FileDeleteEventListeningClassloaderReloader;
import io.toro.martini.ipackage.MartiniPackage;
import io.toro.martini.ipackage.PackageState;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * /esbapi/packages over the running runtime; packages-child depends on packages-base, packages-broken has a Groovy
 * file that does not compile. Each test leaves the three packages started.
 */
public class PackageApiControllerTest {

    private static final String API = "/esbapi/packages";
    /**
     * Set once before the class and shared by every test.
     */
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        // packages-broken is expected to reach STARTED despite its failing Groovy file; its load
        // warning is what the logs check reads later.
        MartiniRuntime.start("packages-base", "packages-child", "packages-broken");
        mvc = MartiniRuntime.mvc();
    }

    @Test
    public void listsGetsAndLogsPackages() throws Exception {
        // The name filter ignores case and matches packages-base and packages-broken but not
        // packages-child; the state filter accepts lower case. Two matches with limit=1 give
        // totalPages 2, while items holds one entry.
        JsonNode page = json(call(get(API).param("name", "PACKAGES-B").param("state", "started")
                .param("limit", "1").param("page", "1"), 200));
        assertEquals(2, page.get("totalResults").asInt());
        assertEquals(2, page.get("totalPages").asInt());
        assertEquals(1, page.get("items").size());
        // The same name with state UNLOADED counts none, because both packages are started. An
        // unknown state value is a 400 rather than an empty page.
        assertEquals(0, json(call(get(API).param("name", "packages-b").param("state", "UNLOADED"), 200))
                .get("totalResults").asInt());
        call(get(API).param("state", "bogus"), 400);

        JsonNode base = json(call(get(API + "/packages-base"), 200));
        assertEquals("STARTED", base.get("state").asText());
        // packages-base owns a destination named orders, which the configuration test uses for its
        // clash.
        assertEquals("orders", base.get("jmsDestinations").get(0).get("name").asText());
        call(get(API + "/packages-none"), 404);

        // The log of packages-broken holds a load warning that mentions Broken, the class that
        // fails to compile. The ERRORS filter of the write parameter returns an empty body, so
        // that warning is not listed among the errors.
        String logs = call(get(API + "/packages-broken/logs").accept(MediaType.TEXT_PLAIN), 200).getContentAsString();
        assertTrue(logs, logs.contains("WARNING [LOAD]") && logs.contains("Broken"));
        assertEquals("", call(get(API + "/packages-broken/logs").param("write", "ERRORS")
                .accept(MediaType.TEXT_PLAIN), 200).getContentAsString());
    }

    @Test
    public void createsPackagesInTheAskedState() throws Exception {
        // An empty name fails validation with a 400 that lists name under fieldErrors.
        // packageFolder("") resolves to the packages folder itself, so the check is that no
        // package.xml was written there.
        JsonNode errors = json(call(post(API).contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\"}"), 400));
        assertTrue(errors.toString(), errors.get("fieldErrors").has("name"));
        assertFalse(Files.exists(packageFolder("").resolve("package.xml")));

        // Without startOnCreate the new package is started, and its context path is a slash
        // followed by the name; package.xml records the given version and that path.
        JsonNode made = json(call(post(API).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"packages-made\",\"version\":\"2.0\"}"), 200));
        assertEquals("STARTED", made.get("state").asText());
        assertEquals("/packages-made", made.get("contextPath").asText());
        assertEquals(PackageState.STARTED, state("packages-made"));
        String descriptor = descriptor("packages-made");
        assertTrue(descriptor, descriptor.contains("<version>2.0</version>")
                && descriptor.contains("<web context-path=\"/packages-made\"/>"));
        // Creation also lays out the code, conf, lib and web folders.
        for (String folder : new String[] {"code", "conf", "lib", "web"}) {
            assertTrue(folder, Files.isDirectory(packageFolder("packages-made").resolve(folder)));
        }

        // startOnCreate chooses the state the package is left in right after creation.
        call(post(API).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"packages-made-loaded\",\"startOnCreate\":\"LOADED\"}"), 200);
        assertEquals(PackageState.LOADED, state("packages-made-loaded"));
        JsonNode unloaded = json(call(post(API).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"packages-made-unloaded\",\"startOnCreate\":\"UNLOADED\"}"), 200));
        assertEquals("UNLOADED", unloaded.get("state").asText());
        // state() also reports UNLOADED for a package the manager does not know, so the response
        // body and the state-on-startup entry in package.xml are what prove the package was
        // created and left unloaded.
        assertEquals(PackageState.UNLOADED, state("packages-made-unloaded"));
        assertTrue(descriptor("packages-made-unloaded").contains("<state-on-startup>UNLOADED</state-on-startup>"));
    }

    @Test
    public void lifeCycleRoutesFollowParentsAndChildren() throws Exception {
        // By default, stopping the parent also stops the child, and starting the child starts the
        // parent first. The routes answer 202, and the test checks the states right after each
        // one.
        call(put(API + "/packages-base/stop"), 202);
        assertStates(PackageState.LOADED, PackageState.LOADED);
        call(put(API + "/packages-child/start"), 202);
        assertStates(PackageState.STARTED, PackageState.STARTED);
        // resolveChild=false stops only the parent and leaves the child STARTED.
        call(put(API + "/packages-base/stop").param("resolveChild", "false"), 202);
        assertStates(PackageState.LOADED, PackageState.STARTED);
        // Unloading the parent unloads the child even though the child is STARTED; loading the
        // child loads the parent back.
        call(put(API + "/packages-base/unload"), 202);
        assertStates(PackageState.UNLOADED, PackageState.UNLOADED);
        call(put(API + "/packages-child/load"), 202);
        assertStates(PackageState.LOADED, PackageState.LOADED);
        // resolveParent=false starts the child alone while the parent stays LOADED; the last start
        // brings both back to STARTED for the other tests.
        call(put(API + "/packages-child/start").param("resolveParent", "false"), 202);
        assertStates(PackageState.LOADED, PackageState.STARTED);
        call(put(API + "/packages-base/start"), 202);
        assertStates(PackageState.STARTED, PackageState.STARTED);
    }

    @Test
    public void configurationIsCheckedThenReplaced() throws Exception {
        // An unknown package gives 404; core is refused with 400, even with an empty body.
        call(configure("packages-none", "{}"), 404);
        call(configure("core", "{}"), 400);
        String clash = call(configure("packages-child",
                "{\"jmsDestinations\":[{\"type\":\"QUEUE\",\"name\":\"orders\"}]}"), 400).getContentAsString();
        assertTrue(clash, clash.contains("'queue://orders'") && clash.contains("'packages-base'"));
        // packages-child already depends on packages-base, so making the base depend on the child
        // would form a cycle; the request is refused and package.xml stays unchanged.
        call(configure("packages-base", "{\"dependencies\":[{\"name\":\"packages-child\"}]}"), 400);
        assertFalse(descriptor("packages-base").contains("packages-child"));

        // A valid body is written to package.xml: a new version, a version range on the
        // dependency, and one destination of each type.
        JsonNode child = json(call(configure("packages-child", "{\"version\":\"1.1.0\","
                + "\"dependencies\":[{\"name\":\"packages-base\",\"version\":\"1.+\"}],"
                + "\"jmsDestinations\":[{\"type\":\"QUEUE\",\"name\":\"child-jobs\"},{\"type\":\"TOPIC\",\"name\":\"news\"}]}"),
                200));
        assertEquals(2, child.get("jmsDestinations").size());
        String descriptor = descriptor("packages-child");
        assertTrue(descriptor, descriptor.contains("<version>1.1.0</version>") && descriptor.contains("\"child-jobs\"")
                && descriptor.contains("\"news\"") && descriptor.contains("name=\"packages-base\""));
        // Nothing outside the posted destination list, here child-events, remains in package.xml.
        assertFalse(descriptor, descriptor.contains("child-events"));
    }

    @Test
    public void downloadDeleteAndUploadRestore() throws Exception {
        // One package downloads as its name plus .zip, with entries rooted at the package folder.
        // conf/properties/package.properties is left out unless includePackageProperties is true.
        MockHttpServletResponse one = call(get(API + "/download").param("package-name", "packages-broken"), 200);
        assertEquals("attachment; filename=packages-broken.zip", one.getHeader("Content-Disposition"));
        // These bytes are kept so the package can be uploaded again after it is deleted.
        byte[] zip = one.getContentAsByteArray();
        List<String> entries = entries(zip);
        assertTrue(entries.toString(), entries.contains("packages-broken/code/Broken.groovy"));
        assertFalse(entries.toString(), entries.contains("packages-broken/conf/properties/package.properties"));
        // Two names give a single zip called packages.zip that holds both folders.
        MockHttpServletResponse two = call(get(API + "/download").param("package-name", "packages-broken", "packages-base")
                .param("includePackageProperties", "true"), 200);
        assertEquals("attachment; filename=packages.zip", two.getHeader("Content-Disposition"));
        entries = entries(two.getContentAsByteArray());
        assertTrue(entries.toString(), entries.contains("packages-broken/conf/properties/package.properties")
                && entries.contains("packages-base/package.xml"));

        // Deleting answers 204, removes the folder and drops the package from the manager; after
        // that, GET answers 404.
        call(delete(API + "/packages-broken"), 204);
        assertFalse(Files.exists(packageFolder("packages-broken")));
        assertFalse(MartiniRuntime.packageManager().getPackage("packages-broken").isPresent());
        call(get(API + "/packages-broken"), 404);

        // An empty file is a 400, and a content type other than zip is a 415. STOPPING is not
        // accepted as stateOnCreate. None of these creates the folder.
        call(multipart(API + "/upload").file(new MockMultipartFile("file", "p.zip", "application/zip", new byte[0])), 400);
        call(multipart(API + "/upload").file(new MockMultipartFile("file", "p.txt", "text/plain", zip)), 415);
        call(multipart(API + "/upload").file(new MockMultipartFile("file", "p.zip", "application/zip", zip))
                .param("stateOnCreate", "STOPPING"), 400);
        assertFalse(Files.exists(packageFolder("packages-broken")));

        // With async=true the answer is 202, and the test waits with awaitState for LOADED before
        // it looks at the folder.
        call(multipart(API + "/upload").file(new MockMultipartFile("file", "p.zip", "application/zip", zip))
                .param("stateOnCreate", "LOADED").param("async", "true"), 202);
        MartiniRuntime.awaitState("packages-broken", PackageState.LOADED);
        assertTrue(Files.exists(packageFolder("packages-broken").resolve("code/Broken.groovy")));

        // the deletes of the replaced folder reload no class loader: the package is started once
        Logger.getLogger(FileDeleteEventListeningClassloaderReloader.class).setLevel(Level.DEBUG);
        // Only log text written after this point is examined; the current size is the byte offset
        // where new output starts.
        Path log = MartiniRuntime.home().resolve("logs/martini.log");
        int logged = (int) Files.size(log);
        // replaceExisting=true overwrites the package that is already loaded. The answer is a JSON
        // array of the installed packages, here one, now STARTED.
        JsonNode restored = json(call(multipart(API + "/upload").file(new MockMultipartFile("file", "p.zip", "application/zip", zip))
                .param("stateOnCreate", "STARTED").param("replaceExisting", "true"), 200));
        assertEquals("packages-broken", restored.get(0).get("name").asText());
        assertEquals("STARTED", restored.get(0).get("state").asText());
        assertEquals(PackageState.STARTED, state("packages-broken"));
        // The sleep allows one second for any reload message to reach the log file before the file
        // is read.
        Thread.sleep(1000);
        byte[] written = Files.readAllBytes(log);
        // Decodes only the bytes appended since the size was taken.
        String since = new String(written, logged, written.length - logged, StandardCharsets.UTF_8);
        assertFalse(since, since.contains("Reloaded class loader of package 'packages-broken'"));
    }

    private static MockHttpServletRequestBuilder configure(String name, String body) {
        return post(API + "/" + name + "/configuration").contentType(MediaType.APPLICATION_JSON).content(body);
    }

    /**
     * The Basic header is encoded anew on every call. The body is the assertion message, so a
     * wrong status shows the server's error text.
     */
    private static MockHttpServletResponse call(MockHttpServletRequestBuilder request, int status) throws Exception {
        String basic = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = mvc.perform(request.header(HttpHeaders.AUTHORIZATION, "Basic " + basic))
                .andReturn().getResponse();
        assertEquals(response.getContentAsString(), status, response.getStatus());
        return response;
    }

    private static JsonNode json(MockHttpServletResponse response) throws Exception {
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    private static PackageState state(String name) {
        // A package the manager does not know reads as UNLOADED instead of failing.
        return MartiniRuntime.packageManager().getPackage(name).map(MartiniPackage::getState).orElse(PackageState.UNLOADED);
    }

    private static void assertStates(PackageState base, PackageState child) {
        assertEquals(base, state("packages-base"));
        assertEquals(child, state("packages-child"));
    }

    private static Path packageFolder(String name) {
        // Each package lives in a folder under home/packages named after the package.
        return MartiniRuntime.home().resolve("packages").resolve(name);
    }

    private static String descriptor(String name) throws Exception {
        return new String(Files.readAllBytes(packageFolder(name).resolve("package.xml")), StandardCharsets.UTF_8);
    }

    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Collects entry names in stream order, including any directory entries.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
