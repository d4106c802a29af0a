/*
 * Drives the test SP through its real Spring configuration with MockMvc, while a JDK HttpServer on
 * a free local port plays the OAuth provider. The server files the form parameters and query of
 * each call in the static map received under the last segment of its path. That lets a test check,
 * after a request, what the SP sent. The consent test relies on step order: request token,
 * callback with verifier, then home and revoke. The other tests call LoginInterceptor and
 * MockLoginInterceptor directly to check who may pass.
 */
package nl.nordano.coin.testsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.oauth.OAuth;

import nl.nordano.coin.testsp.interceptor.LoginInterceptor;
import nl.nordano.coin.testsp.interceptor.MockLoginInterceptor;
import nl.nordano.coin.testsp.util.Environment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The test SP as its Spring configuration joins it, against a small OAuth provider on this machine.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/testsp-servlet.xml")
public class TestSpTest {

  /** The parameters and query that the provider received, by the last part of its path. */
  private static final Map<String, Map<String, String>> received = new HashMap<String, Map<String, String>>();

  @Autowired
  private WebApplicationContext context;

  @Autowired
  private Environment environment;

  private MockMvc mvc;

  /**
   * One session per test instance, shared by every page request in a test, so what the SP keeps in
   * the session carries from one step to the next.
   */
  private final MockHttpSession session = new MockHttpSession();

  @BeforeClass
  public static void startOAuthProvider() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // Handles every path under /oauth/: the body is decoded as a form, the decoded query is added
    // under the key query, and the result is filed by the last path segment, so
    // /oauth/requestToken lands under requestToken.
    server.createContext("/oauth/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> parameters = OAuth.newMap(OAuth.decodeForm(
          StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
      parameters.put("query", exchange.getRequestURI().getQuery());
      received.put(path.substring(path.lastIndexOf('/') + 1), parameters);
      // Paths ending in requestToken get the token request with secret rs and a confirmed
      // callback; any other path is answered as an access token, access with secret as.
      byte[] body = (path.endsWith("requestToken")
          ? "oauth_token=request&oauth_token_secret=rs&oauth_callback_confirmed=true"
          : "oauth_token=access&oauth_token_secret=as").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Set in @BeforeClass, before the Spring runner loads the context for the first test, so a
    // configuration reading this property sees the chosen port.
    System.setProperty("openSocialUrl", "http://localhost:" + server.getAddress().getPort());
  }

  @Before
  public void setUp() {
    mvc = MockMvcBuilders.webAppContextSetup(context).build();
  }

  private MockHttpServletRequestBuilder page(String path) {
    // Each page goes through context path /testsp with the shared session and REMOTE_USER
    // john.doe, so the login interceptor lets it through as that user.
    return get("/testsp/" + path).contextPath("/testsp").session(session).header("REMOTE_USER", "john.doe");
  }

  @Test
  public void consentIsAskedCalledBackAndRevoked() throws Exception {
    String openSocialUrl = environment.getOpenSocialUrl();
    // Consent ends in a redirect to the provider's authorize URL, carrying the token request that
    // the local provider returned.
    mvc.perform(page("home.shtml?action=consent&vo=my-vo"))
        .andExpect(redirectedUrl(openSocialUrl + "/oauth/authorize?oauth_token=request"));
    // The VO reaches the provider only in the query of the request-token call, next to the SP's
    // callback page.
    assertEquals("vo=my-vo", received.get("requestToken").get("query"));
    assertEquals("http://localhost:8280/testsp/oauthCallBack.shtml", received.get("requestToken").get("oauth_callback"));

    // The callback trades the request token and verifier v1 for an access token, then sends the
    // user back to home.shtml.
    mvc.perform(page("oauthCallBack.shtml?oauth_token=request&oauth_verifier=v1")).andExpect(redirectedUrl("home.shtml"));
    assertEquals("v1", received.get("accessToken").get("oauth_verifier"));
    // With the access token kept, home reports consent; revoke withdraws it in the same request
    // that renders the page.
    mvc.perform(page("home.shtml")).andExpect(model().attribute("consent", true));
    mvc.perform(page("home.shtml?action=revoke")).andExpect(model().attribute("consent", false));
  }

  @Test
  public void theLoggedInUserAndHisHeadersAreKept() throws Exception {
    // The headers coin-user-status and licenseInfo are kept in the session under their
    // LoginInterceptor keys, next to the REMOTE_USER person.
    mvc.perform(page("home.shtml").header("coin-user-status", "member").header("licenseInfo", "licensed"))
        .andExpect(request().sessionAttribute(LoginInterceptor.PERSON_SESSION_KEY, "john.doe"))
        .andExpect(request().sessionAttribute(LoginInterceptor.USER_STATUS, "member"))
        .andExpect(request().sessionAttribute(LoginInterceptor.LICENSE_INFO, "licensed"));
    // The static getLoggedInUser still reports john.doe after the request has been handled.
    assertEquals("john.doe", LoginInterceptor.getLoggedInUser());
  }

  @Test
  public void withoutUserOnlyJsAndXmlPathsPass() throws Exception {
    LoginInterceptor interceptor = new LoginInterceptor();
    interceptor.setEnvironment(environment);
    // Without REMOTE_USER, the .js and .xml paths pass and only the path ending in shtml is
    // stopped.
    for (String path : new String[] {"/testsp/js/core.js", "/testsp/gadget.xml", "/testsp/home.shtml"}) {
      MockHttpServletResponse response = new MockHttpServletResponse();
      boolean passes = interceptor.preHandle(new MockHttpServletRequest("GET", path), response, null);
      assertEquals(path.endsWith("shtml"), !passes);
    }
    // Through the whole context, the stopped page redirects to Shibboleth login with the page's
    // full URL as target.
    mvc.perform(get("/testsp/home.shtml").contextPath("/testsp"))
        .andExpect(redirectedUrl("/Shibboleth.sso/Login?target=http://localhost:8280/testsp/home.shtml"));
  }

  @Test
  public void theMockTakesItsUserFromTheEnvironment() throws Exception {
    MockLoginInterceptor interceptor = new MockLoginInterceptor();
    // A fresh Environment rather than the context's bean, so setting mockLogin here touches no
    // other test.
    interceptor.setEnvironment(new Environment());
    interceptor.getEnvironment().setMockLogin("jane.doe");
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/testsp/home.shtml");
    assertTrue(interceptor.preHandle(request, new MockHttpServletResponse(), null));
    assertEquals("jane.doe", request.getSession().getAttribute(LoginInterceptor.PERSON_SESSION_KEY));
    // With no mock user set, the mock interceptor stops the request instead of passing it.
    interceptor.getEnvironment().setMockLogin(null);
    assertFalse(interceptor.preHandle(new MockHttpServletRequest("GET", "/testsp/home.shtml"),
        new MockHttpServletResponse(), null));
  }
}
