/*
 * Indexes four documents into the items core of the solr-shop package through the package's own
 * SolrClient, then checks the search endpoints through MockMvc. Covered are plain and batch
 * selects in JSON and XML, facets, range facets, pivots and stats, error answers, and reopening
 * the index after a package stop and start. All requests go through search with a Basic admin
 * header; ok adds a 200 check whose failure message carries the body, and json parses that body.
 * Expected values follow from the fixed documents: fruit ids 1 and 2 at 1.5 and 2.5, veg ids 3 and
 * 4 at 0.5 and 3.5.
 */
package io.toro.martini.solr;

import io.toro.martini.MartiniRuntime;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Package solr-shop declares core "items"; documents indexed through the package's Solr client are searched
 * through /esbapi/v1/solr/{package}/{core}/..., behind the licence checks.
 */
public class SolrSearchTest {

    private static final String CORE = "/esbapi/v1/solr/solr-shop/items";
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    /**
     * Buckets two wide from 0 to 4: [0,2) holds prices 1.5 and 0.5, [2,4) holds 2.5 and 3.5, which
     * gives the counts 2 and 2 below.
     */
    private static final String RANGE = "&facet.range.start=0&facet.range.end=4&facet.range.gap=2";
    /**
     * Each batch.<key>.fq adds a filtered sub-search whose answer appears under that key in the
     * response, f here for fruit and v for veg.
     */
    private static final String BATCH = "&batch.f.fq=cat:fruit&batch.v.fq=cat:veg";

    private static MockMvc mvc;

    @BeforeClass
    public static void indexDocuments() throws Exception {
        MartiniRuntime.start("solr-shop");
        mvc = MartiniRuntime.mvc();
        SolrClient client = MartiniRuntime.packageManager().getPackage("solr-shop").get()
                .getFeature(SolrFeature.class).getSolrClient("items");
        String[][] docs = {{"1", "red apple", "fruit", "1.5"}, {"2", "green apple", "fruit", "2.5"},
                {"3", "carrot", "veg", "0.5"}, {"4", "red pepper", "veg", "3.5"}};
        for (String[] doc : docs) {
            SolrInputDocument document = new SolrInputDocument();
            document.addField("id", doc[0]);
            document.addField("name", doc[1]);
            document.addField("cat", doc[2]);
            // Price goes in as a Float so range facets and stats treat it as a number.
            document.addField("price", Float.valueOf(doc[3]));
            client.add(document);
        }
        // Without this commit the added documents would not be visible to the searches in the
        // tests.
        client.commit();
    }

    static MockHttpServletResponse search(String path) throws Exception {
        return mvc.perform(get(path).header("Authorization", BASIC)).andReturn().getResponse();
    }

    static String ok(String path) throws Exception {
        MockHttpServletResponse response = search(path);
        assertEquals(path + ": " + response.getContentAsString(), 200, response.getStatus());
        return response.getContentAsString();
    }

    static JsonNode json(String path) throws Exception {
        return new ObjectMapper().readTree(ok(path));
    }

    @Test
    public void rawSearchAnswersSolrsResponseInTheAskedFormat() throws Exception {
        // apple matches ids 1 and 2, and fl=id cuts each document down to its id.
        assertEquals("[{\"id\":\"1\"},{\"id\":\"2\"}]", json(CORE + "/select?q=apple&fl=id&wt=json").at("/response/docs").toString());
        MockHttpServletResponse xml = search(CORE + "/select?q=carrot&fl=id&wt=xml");
        assertEquals("application/xml", xml.getContentType());
        assertTrue(xml.getContentAsString().contains("<result name=\"response\" numFound=\"1\" start=\"0\">"));
        JsonNode batch = json(CORE + "/batch/select?q=*:*&fl=id&wt=json" + BATCH);
        assertEquals(2, batch.at("/f/response/numFound").asInt());
        assertEquals("[{\"id\":\"3\"},{\"id\":\"4\"}]", batch.at("/v/response/docs").toString());
        String batchXml = ok(CORE + "/batch/select?q=red&fl=id&wt=xml" + BATCH).replaceAll("\\s", "");
        // Whitespace is removed first; the pattern then requires exactly two elements named f or
        // v, each wrapping one response, with back-reference 2 making every closing tag match its
        // opening tag.
        assertTrue(batchXml, batchXml.matches("<batch_responses>(<([fv])><response>.*?</response></\\2>){2}</batch_responses>"));
        assertTrue(batchXml.contains("<v><response><lstname=\"responseHeader\">"));
    }

    @Test
    public void batchSearchRunsTheNamedHandler() throws Exception {
        JsonNode cheap = json(CORE + "/batch/cheap?q=*:*&fl=id&wt=json" + BATCH);
        // The expected single ids, 1 for fruit and 3 for veg, are the lowest-priced document of
        // each category.
        assertEquals("[{\"id\":\"1\"}] [{\"id\":\"3\"}]", cheap.at("/f/response/docs") + " " + cheap.at("/v/response/docs"));
    }

    @Test
    public void facetsRangesPivotsAndStats() throws Exception {
        assertEquals("[\"fruit\",\"veg\"]", ok(CORE + "/facet/cat/names?q=*:*"));
        assertEquals("{\"facetFields\":[{\"name\":\"cat\",\"values\":[{\"name\":\"veg\",\"count\":2}]}]}",
                ok(CORE + "/facets?q=*:*&fq=cat:veg&facet.field=cat"));
        assertEquals("[{\"value\":\"0.0\",\"count\":2},{\"value\":\"2.0\",\"count\":2}]",
                json(CORE + "/rangefacet/price?q=*:*" + RANGE).get("counts").toString());
        JsonNode pivot = json(CORE + "/pivots?q=*:*&facet.pivot=cat,id").at("/pivots/0/values/1");
        // Pivot on cat then id: entry 1 is veg with count 2, and findValuesAsText yields veg, 3,
        // 4, so subList(1, 3) keeps the two ids.
        assertEquals("veg 2 [3, 4]", pivot.get("value").asText() + " " + pivot.get("count") + " " + pivot.findValuesAsText("value").subList(1, 3));
        JsonNode stats = json(CORE + "/stats?q=*:*&stats.field=price").at("/statistics/price");
        // Over all four prices: min 0.5, max 3.5, sum 1.5 + 2.5 + 0.5 + 3.5 = 8.0, count 4.
        assertEquals("0.5 3.5 8.0 4", stats.get("min") + " " + stats.get("max") + " " + stats.get("sum") + " " + stats.get("count"));
        JsonNode ranges = json(CORE + "/batch/rangefacet/price?q=*:*" + RANGE + "&batch.f.fq=cat:fruit&batch.v.fq=id:3").get("counts");
        // With f as fruit and v as id 3: bucket 0.0 has the 1.5 apple and the 0.5 carrot, so 1 and
        // 1; bucket 2.0 has only the 2.5 apple, so 1 and 0.
        assertEquals("0.0 1 1, 2.0 1 0", ranges.at("/0/value").asText() + " " + ranges.at("/0/counts/f") + " " + ranges.at("/0/counts/v")
                + ", " + ranges.at("/1/value").asText() + " " + ranges.at("/1/counts/f") + " " + ranges.at("/1/counts/v"));
        JsonNode batchStats = json(CORE + "/batch/stats/price?q=*:*" + BATCH);
        // Highest price per key: 2.5 among the fruit, 3.5 among the veg.
        assertEquals("2.5 3.5", batchStats.at("/f/max") + " " + batchStats.at("/v/max"));
    }

    @Test
    public void mistakesAnswerAnErrorAndLeaveTheCoreSearchable() throws Exception {
        // A failed request answers 500 with a message naming the cause: the unknown package in
        // quotes, or the missing facet.field.
        assertError("/esbapi/v1/solr/nope/items/select?q=*:*", "'nope'");
        assertError(CORE + "/facets?q=*:*", "facet.field");
        // more unknown cores than the package's client cache holds
        for (int i = 0; i < 8; i++) {
            assertError("/esbapi/v1/solr/solr-shop/nope" + i + "/select?q=*:*", "[nope" + i + "]");
        }
        Thread.sleep(500);
        // After all those failures the real core must still find every one of the four documents.
        assertEquals(4, json(CORE + "/select?q=*:*").at("/response/numFound").asInt());
    }

    private static void assertError(String path, String message) throws Exception {
        MockHttpServletResponse response = search(path);
        assertEquals(500, response.getStatus());
        assertTrue(response.getContentAsString(), response.getContentAsString().contains(message));
    }

    @Test
    public void stopClosesTheCoreAndStartReopensTheIndex() throws Exception {
        MartiniRuntime.packageManager().stopPackage("solr-shop", false);
        // With the package stopped, the test takes the Lucene write lock of the items index
        // itself, which Lucene refuses while another writer holds it; meanwhile a search must fail
        // with an error naming SolrFeature.
        try (Directory index = FSDirectory.open(MartiniRuntime.home().resolve("data/solr/solr-shop/items/index"));
             Lock lock = index.obtainLock(IndexWriter.WRITE_LOCK_NAME)) {
            assertError(CORE + "/select?q=*:*", "SolrFeature");
        } finally {
            // try-with-resources has closed the lock before finally runs, so the restart can
            // reopen the index, and later tests find the package running even after a failed
            // assertion.
            MartiniRuntime.packageManager().startPackage("solr-shop", false);
        }
        // Four hits again show the restart reopened the existing index rather than starting an
        // empty one.
        assertEquals(4, json(CORE + "/select?q=*:*").at("/response/numFound").asInt());
    }
}
