/*
 * Drives the marketplace management API through MockMvc against a runtime started with the package
 * marketplace-pub, whose catalogue folder under the runtime home is filled from test resources
 * once, before any test runs. Every request goes through call, which adds a fixed Basic
 * Authorization header and asks for JSON; json parses a body, and ids reduces a page to the id of
 * each entry under items. install and publish only build request builders, so a test can add
 * parameters such as replaceExisting or includeProperties before sending. All tests share the one
 * runtime and catalogue, so an install or publish made by one test is visible to the others.
 */
package io.toro.martini.web.management;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.martini.MartiniRuntime;
import io.toro.martini.ipackage.PackageState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.http.MediaType.APPLICATION_JSON;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The marketplace API over the local catalogue of src/test/resources/marketplace, copied into the home.
 */
public class MarketplaceApiControllerTest {

    private static final String API = "/esbapi/marketplace";
    private static MockMvc mvc;
    private static Path catalogue;

    @BeforeClass
    public static void start() throws Exception {
        // marketplace-pub is the package the publish tests later ask the API to zip.
        MartiniRuntime.start("marketplace-pub");
        catalogue = MartiniRuntime.home().resolve("marketplace");
        // The copy is made after start and before any request; it fills home/marketplace, the same
        // folder that publish writes its zips into and that the publish test resolves the returned
        // file against.
        FileUtils.copyDirectory(new File("src/test/resources/marketplace"), catalogue.toFile());
        mvc = MartiniRuntime.mvc();
    }

    private static MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
        // Every request gets the same Basic credential and an Accept of JSON. The response is
        // returned whatever its status, so each caller asserts the status itself.
        return mvc.perform(request.header("Authorization", "Basic YWRtaW46YWRtaW4=").accept(APPLICATION_JSON))
                .andReturn().getResponse();
    }

    private static JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        // Parses the body whatever the status, so it is only used where the test expects a JSON
        // page.
        return new ObjectMapper().readTree(call(request).getContentAsString());
    }

    /** The ids of the items of a page. */
    private static List<String> ids(MockHttpServletRequestBuilder request) throws Exception {
        List<String> ids = new ArrayList<>();
        // path is used instead of get: a body without items, or an item without id, gives an empty
        // list or an empty string instead of a NullPointerException.
        json(request).path("items").forEach(item -> ids.add(item.path("id").asText()));
        return ids;
    }

    private static MockHttpServletRequestBuilder install(String id, String type, String version) {
        // Builds PUT /items/{id}/install with type and version as query parameters; the id is put
        // into the path as given.
        return put(API + "/items/" + id + "/install").param("type", type).param("version", version);
    }

    private static MockHttpServletRequestBuilder publish(String packageName, String item) {
        // The item description travels as the JSON body; the name of the package to zip travels as
        // a parameter.
        return post(API + "/items/publish-package").param("packageName", packageName).contentType(APPLICATION_JSON).content(item);
    }

    @Test
    public void installedItemIsAPackageThatStarts() throws Exception {
        // A first install answers 200 with a JSON array of the installed ids, writes the package
        // descriptor under home/packages and leaves the package UNLOADED instead of starting it.
        MockHttpServletResponse response = call(install("marketplace-hello", "package", "1.0.0"));
        assertEquals(200, response.getStatus());
        assertEquals("[\"marketplace-hello\"]", response.getContentAsString());
        assertTrue(Files.isRegularFile(MartiniRuntime.home().resolve("packages/marketplace-hello/package.xml")));
        assertEquals("UNLOADED", json(get("/esbapi/packages/marketplace-hello")).path("state").asText());

        // The start response is not checked; awaitState waits until the package reports STARTED.
        call(put("/esbapi/packages/marketplace-hello/start"));
        MartiniRuntime.awaitState("marketplace-hello", PackageState.STARTED);

        // Installing the same id again without replaceExisting fails with 500 and an "already
        // exists" message, even while the package runs. With replaceExisting=true the same install
        // succeeds.
        response = call(install("marketplace-hello", "package", "1.0.0"));
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString().contains("already exists"));
        assertEquals(200, call(install("marketplace-hello", "package", "1.0.0").param("replaceExisting", "true")).getStatus());
    }

    @Test
    public void installRefusesUnknownItemsAndTypes() throws Exception {
        // An id missing from the catalogue gives 404, and the message names both the id and the
        // requested version.
        MockHttpServletResponse response = call(install("nope", "package", "1.0.0"));
        assertEquals(404, response.getStatus());
        assertTrue(response.getContentAsString().contains("No such item found with id 'nope' (1.0.0)"));
        // A known id with a type the API does not accept is a 400, not a 404.
        assertEquals(400, call(install("marketplace-hello", "widget", "1.0.0")).getStatus());
        // listed, but its zip is not in the catalogue
        assertEquals(500, call(install("marketplace-orders", "package", "2.1.0")).getStatus());
        // A failed install must not leave a package folder behind.
        assertFalse(Files.exists(MartiniRuntime.home().resolve("packages/marketplace-orders")));
    }

    @Test
    public void searchFiltersItemsAndTags() throws Exception {
        // ORDER in upper case still matches marketplace-orders, and the tag Greeting matches the
        // tag greeting. An unknown type gives an empty page here, whereas install answers 400 for
        // it.
        assertEquals(Arrays.asList("marketplace-orders"), ids(get(API + "/items").param("q", "ORDER")));
        assertEquals(Arrays.asList("marketplace-hello"), ids(get(API + "/items").param("tag", "Greeting")));
        assertEquals(Arrays.asList(), ids(get(API + "/items").param("type", "widget")));
        // Two items carry the demo tag. With limit=1, page=1 holds marketplace-orders, while
        // totalResults still counts both matches, so the total reflects the filter and not the
        // page size.
        JsonNode page = json(get(API + "/items").param("tag", "demo").param("limit", "1").param("page", "1"));
        assertEquals("marketplace-orders", page.at("/items/0/id").asText());
        assertEquals(2, page.path("totalResults").asInt());

        // A tag shared by several items is listed once, and the list is sorted; q filters tags in
        // any case, so MER finds commerce.
        assertEquals("[\"commerce\",\"demo\",\"greeting\"]", json(get(API + "/items/tags")).path("items").toString());
        assertEquals("[\"commerce\"]", json(get(API + "/items/tags").param("q", "MER")).path("items").toString());
    }

    @Test
    public void notificationsMarkedReadStayRead() throws Exception {
        // In the catalogue only notification 2 is unread.
        assertEquals(Arrays.asList("1"), ids(get(API + "/notifications").param("q", "welcome")));
        assertEquals(Arrays.asList("2"), ids(get(API + "/notifications").param("read", "false")));
        // The PUT echoes the posted id array as it was sent, here [2,7]. Afterwards the unread
        // filter returns nothing, and that change persists for later queries in the same runtime.
        assertEquals("[2,7]", call(put(API + "/notifications/read").contentType(APPLICATION_JSON).content("[2,7]")).getContentAsString());
        assertEquals(Arrays.asList(), ids(get(API + "/notifications").param("read", "false")));
    }

    @Test
    public void publishedPackageIsListedAndInstallable() throws Exception {
        // The file field of the response is a path relative to the catalogue folder, so it is
        // resolved against catalogue.
        MockHttpServletResponse response = call(publish("marketplace-pub",
                "{\"id\":\"marketplace-pub\",\"name\":\"Pub\",\"type\":\"package\",\"version\":\"1.0.0\"}"));
        assertEquals(200, response.getStatus());
        String file = new ObjectMapper().readTree(response.getContentAsString()).path("file").asText();
        try (ZipFile zip = new ZipFile(catalogue.resolve(file).toFile())) {
            assertTrue(zip.getEntry("marketplace-pub/package.xml") != null);
            // Without includeProperties, the package's conf/properties file is left out of the
            // zip.
            assertTrue(zip.getEntry("marketplace-pub/conf/properties/pub.properties") == null);
        }
        // The second publish uses a different version; with includeProperties=true the properties
        // file is zipped too.
        response = call(publish("marketplace-pub",
                "{\"id\":\"marketplace-pub\",\"name\":\"Pub\",\"type\":\"package\",\"version\":\"1.1.0-SNAPSHOT\"}")
                .param("includeProperties", "true"));
        file = new ObjectMapper().readTree(response.getContentAsString()).path("file").asText();
        try (ZipFile zip = new ZipFile(catalogue.resolve(file).toFile())) {
            ZipEntry properties = zip.getEntry("marketplace-pub/conf/properties/pub.properties");
            assertTrue(properties != null);
        }
        // Each published version is listed as its own item, so two entries carry the same id.
        assertEquals(Arrays.asList("marketplace-pub", "marketplace-pub"), ids(get(API + "/items").param("q", "pub")));
        // replaceExisting is needed because marketplace-pub is already installed from startup.
        assertEquals("[\"marketplace-pub\"]",
                call(install("marketplace-pub", "package", "1.0.0").param("replaceExisting", "true")).getContentAsString());
    }

    @Test
    public void publishRefusesPublishedVersionsAndUnknownPackages() throws Exception {
        // Each of these is a 400: a version that the catalogue already holds for
        // marketplace-hello, a body with no version, and a package name the runtime does not have.
        assertEquals(400, call(publish("marketplace-pub",
                "{\"id\":\"marketplace-hello\",\"type\":\"package\",\"version\":\"1.0.0\"}")).getStatus());
        assertEquals(400, call(publish("marketplace-pub", "{\"id\":\"marketplace-pub\",\"type\":\"package\"}")).getStatus());
        MockHttpServletResponse response = call(publish("nope", "{\"id\":\"nope\",\"type\":\"package\",\"version\":\"1.0.0\"}"));
        assertEquals(400, response.getStatus());
        assertTrue(response.getContentAsString().contains("Martini Package 'nope' does not exist"));
    }
}
