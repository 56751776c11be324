/*
 * Starts the in-process runtime once with CORS enabled and the web-site package, adds two ROLE_ESB
 * users straight into the configuration database, and drives OAuth tokens and access checks
 * through MockMvc. The helpers stack: call performs a request, token posts a grant to /oauth/token
 * with the client header and extra name/value pairs, field pulls a string value out of the JSON
 * body, and bearer turns a password grant into an Authorization header. Every test shares the
 * static mvc and the users inserted in start.
 */
package io.toro.martini.security;

import io.toro.martini.MartiniRuntime;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.google.common.collect.ImmutableMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** OAuthSecurityConfig behind the two licence checks (see MartiniRuntime). bob and carol are plain signed-in users (ROLE_ESB only). */
public class SecurityTest {

    /**
     * Basic header that the management API accepts with 200 in the tests below.
     */
    private static final String ADMIN = "Basic YWRtaW46YWRtaW4=";
    /**
     * Basic header of the OAuth client, sent on every token request.
     */
    private static final String CLIENT = "Basic VE9ST01hcnRpbmk6bWFydGluaQ==";
    private static MockMvc mvc;

    @BeforeClass
    public static void start() throws Exception {
        MartiniRuntime.start(ImmutableMap.of("cors.allowed", "true"), "web-site");
        JdbcTemplate jdbc = new JdbcTemplate(MartiniRuntime.rootWebContext().getBean("configDataSource", DataSource.class));
        for (String user : new String[] {"bob", "carol"}) {
            // The {noop} prefix in Spring Security's delegating password format stores the
            // password unencoded, so "pw" is what a password grant must send.
            jdbc.update("INSERT INTO users (username, password, enabled) VALUES (?, ?, TRUE)", user, "{noop}pw");
            jdbc.update("INSERT INTO user_authorities (username, authority) VALUES (?, ?)", user, "ROLE_ESB");
        }
        mvc = MartiniRuntime.mvc();
        // a started package's mappings are made in the background
        for (int i = 0; i < 100 && status("/invoke/groovy:web.Info", null) == 404; i++) {
            Thread.sleep(100);
        }
    }

    private static MockHttpServletResponse call(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse();
    }

    private static MockHttpServletResponse token(String grant, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post("/oauth/token").header("Authorization", CLIENT).param("grant_type", grant);
        // params is read as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // when reading the last value.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return call(request);
    }

    private static String field(MockHttpServletResponse response, String name) throws Exception {
        // The regex must match the whole body, and the greedy leading .* keeps the last quoted
        // value of that name; if the name is absent or its value is not a quoted string, the body
        // comes back unchanged. For a body holding "error":"invalid_grant", name error gives
        // invalid_grant.
        return response.getContentAsString().replaceAll(".*\"" + name + "\":\"([^\"]+)\".*", "$1");
    }

    private static String bearer(String user, String password) throws Exception {
        return "Bearer " + field(token("password", "username", user, "password", password), "access_token");
    }

    private static int status(String uri, String authorization) throws Exception {
        MockHttpServletRequestBuilder request = get(uri);
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        return call(request).getStatus();
    }

    @Test
    public void tokenEndpointIssuesAndRefreshesTokens() throws Exception {
        MockHttpServletResponse issued = token("password", "username", "admin", "password", "admin");
        assertEquals(200, issued.getStatus());
        assertEquals("admin", field(issued, "username"));
        String access = field(issued, "access_token");
        assertEquals(200, status("/esbapi/packages", "Bearer " + access));

        MockHttpServletResponse refreshed = token("refresh_token", "refresh_token", field(issued, "refresh_token"));
        assertEquals(200, refreshed.getStatus());
        assertNotEquals(access, field(refreshed, "access_token"));
        assertEquals(200, status("/esbapi/packages", "Bearer " + field(refreshed, "access_token")));
        // The old access token answers 401 once refreshed, so the refresh grant replaces the token
        // rather than adding a second one.
        assertEquals(401, status("/esbapi/packages", "Bearer " + access));

        MockHttpServletResponse refused = token("password", "username", "admin", "password", "wrong");
        // A wrong password is answered as a failed grant, 400 with invalid_grant, not as 401.
        assertEquals(400, refused.getStatus());
        assertEquals("invalid_grant", field(refused, "error"));
    }

    @Test
    public void managementApiNeedsTokenOrBasicOfAnAdministrator() throws Exception {
        assertEquals(401, status("/esbapi/packages", null));
        assertEquals(200, status("/esbapi/packages", ADMIN));
        assertEquals(401, status("/esbapi/packages", "Basic YWRtaW46d3Jvbmc="));
        // A valid token of a ROLE_ESB-only user is authenticated but lacks the rights, hence 403
        // and not 401.
        assertEquals(403, status("/esbapi/packages", bearer("bob", "pw")));
    }

    @Test
    public void restApiLicenceCheckStopsAnUnlicensedRequestBeforeItsHandler() throws Exception {
        MockHttpServletResponse response = MartiniRuntime.mvcWithApiLicenceCheck()
                .perform(get("/esbapi/packages").header("Authorization", bearer("admin", "admin"))).andReturn().getResponse();
        // Authentication passes, but the licence check answers before the controller: 200 with an
        // empty body and no content type.
        assertEquals(200, response.getStatus());
        assertEquals("", response.getContentAsString());
        assertEquals(null, response.getContentType());
    }

    @Test
    public void corsPreflightOnTheTokenEndpoint() throws Exception {
        MockHttpServletResponse response = call(options("/oauth/token").header("Origin", "http://localhost:3000")
                .header("Access-Control-Request-Method", "POST"));
        assertEquals(200, response.getStatus());
        assertEquals("http://localhost:3000", response.getHeader("Access-Control-Allow-Origin"));
        // The preflight must echo the asking origin and list exactly these four methods in this
        // order.
        assertEquals("GET,POST,HEAD,OPTIONS", response.getHeader("Access-Control-Allow-Methods"));
    }

    @Test
    public void esbSecuredRequestMappingDecidesWhoCalls() throws Exception {
        // The open mapping needs no caller; the guarded one gives 401 without credentials, 403 to
        // another signed-in user, and 200 with a body naming its user only for that user.
        assertEquals(200, status("/api/guarded/open", null));
        assertEquals(401, status("/api/guarded/bob", null));
        assertEquals(403, status("/api/guarded/bob", bearer("carol", "pw")));
        MockHttpServletResponse response = call(get("/api/guarded/bob").header("Authorization", bearer("bob", "pw")));
        assertEquals(200, response.getStatus());
        assertTrue(response.getContentAsString().contains("for bob"));
    }
}
