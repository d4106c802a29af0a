/*
 * Tests CoinAuthenticationFilter under a Shiro web security manager whose realm knows only
 * john.doe. The first two tests get a real request token from CoinOAuthServlet, with or without a
 * VO, then send an authorize request that the filter keeps in the session while redirecting to
 * /login.jsp. The login that follows, with or without a REMOTE_USER header, must find that saved
 * request through the shared MockHttpSession. No user leads to Shibboleth, tagged with the token's
 * VO when it has one, and a known user returns to the authorize URL. An unknown user stays on the
 * login page with the failure.
 */
package nl.nordano.coin.shindig.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.Callable;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthServiceProvider;

import nl.nordano.coin.shindig.servlet.CoinOAuthServlet;
import nl.nordano.coin.shindig.spi.CoinGuiceModule;
import nl.nordano.coin.shindig.spi.OAuthEntryService;

import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.subject.WebSubject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class CoinAuthenticationFilterTest {

  private static final String SHIBBOLETH = "http://localhost:8080/Shibboleth.sso/Login?target="
      + "http%3A%2F%2Flocalhost%3A8080%2Flogin.jsp%3Flogin%3Dtrue";

  private final CoinAuthenticationFilter filter = new CoinAuthenticationFilter();

  /**
   * Shared by every filter call within one test, so the request saved by authorize is still there
   * at login.
   */
  private final MockHttpSession session = new MockHttpSession();

  private DefaultWebSecurityManager securityManager;

  private MockFilterChain chain;

  @Before
  public void setUp() {
    SimpleAccountRealm realm = new SimpleAccountRealm();
    realm.addAccount("john.doe", "password");
    securityManager = new DefaultWebSecurityManager(realm);
    // Registers /oauth/authorize and the paths below it with the filter, with no per-path config.
    filter.processPathConfig("/oauth/authorize/**", null);
  }

  /** Asks the server's OAuth servlet for a request token, signed as a consumer does. */
  private String requestToken(String vo) throws Exception {
    // The provider's URLs stay null because the request URL is handed straight to
    // newRequestMessage.
    OAuthServiceProvider provider = new OAuthServiceProvider(null, null, null);
    OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null,
        "http://localhost:8080/samplecontainer/examples/oauth.xml", "secret", provider));
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/oauth/requestToken");
    request.setPathInfo("/requestToken");
    String url = "http://localhost/oauth/requestToken" + (vo == null ? "" : "?vo=" + vo);
    // Copies each parameter of the signed message, the signature among them, onto the mock
    // request.
    for (Map.Entry<String, String> parameter : accessor.newRequestMessage("POST", url,
        OAuth.newList(OAuth.OAUTH_CALLBACK, "http://localhost:8280/testsp/oauthCallBack.shtml")).getParameters()) {
      request.addParameter(parameter.getKey(), parameter.getValue());
    }
    if (vo != null) {
      request.addParameter("vo", vo);
    }
    CoinOAuthServlet servlet = new CoinOAuthServlet();
    // The data store is the context's OAuthEntryService bean, so the token's VO is kept in the
    // same instance the rest of the server uses.
    servlet.setDataStore(CoinGuiceModule.getContext().getBean("oAuthEntryService", OAuthEntryService.class));
    MockHttpServletResponse response = new MockHttpServletResponse();
    servlet.service(request, response);
    // The answer is form-encoded; only its oauth_token value is returned.
    return OAuth.newMap(OAuth.decodeForm(response.getContentAsString())).get(OAuth.OAUTH_TOKEN);
  }

  /**
   * Runs the filter as a Shiro web subject bound to this request and response, with a fresh chain
   * kept in a field so a test can see whether the filter passed the request on.
   */
  private MockHttpServletResponse filter(final MockHttpServletRequest request) throws Exception {
    final MockHttpServletResponse response = new MockHttpServletResponse();
    chain = new MockFilterChain();
    request.setSession(session);
    new WebSubject.Builder(securityManager, request, response).buildWebSubject().execute(new Callable<Void>() {
      public Void call() throws Exception {
        filter.doFilter(request, response, chain);
        return null;
      }
    });
    return response;
  }

  private MockHttpServletRequest login(String remoteUser) {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login.jsp");
    if (remoteUser != null) {
      request.addHeader("REMOTE_USER", remoteUser);
    }
    return request;
  }

  private void authorize(String token) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth/authorize");
    request.setQueryString("oauth_token=" + token);
    // An unauthenticated authorize request is redirected to the login page, and the filter keeps
    // it in the session to return to.
    assertEquals("/login.jsp", filter(request).getRedirectedUrl());
  }

  @Test
  public void loginWithoutRemoteUserGoesToShibbolethWithTheVoOfTheToken() throws Exception {
    authorize(requestToken("my-vo"));
    // Without REMOTE_USER the login goes to Shibboleth, and the token's VO my-vo becomes entityID
    // urn:vo:my-vo, URL-encoded as urn%3Avo%3Amy-vo.
    assertEquals(SHIBBOLETH + "&entityID=urn%3Avo%3Amy-vo", filter(login(null)).getRedirectedUrl());
    // This second authorize saves a token with no VO, so the next login gets the plain Shibboleth
    // URL with no entityID.
    authorize(requestToken(null));
    assertEquals(SHIBBOLETH, filter(login(null)).getRedirectedUrl());
  }

  @Test
  public void loginWithRemoteUserReturnsToTheSavedRequest() throws Exception {
    String token = requestToken("my-vo");
    authorize(token);
    // A REMOTE_USER known to the realm logs in, and the filter redirects to the saved authorize
    // URL with its token.
    assertEquals("/oauth/authorize?oauth_token=" + token, filter(login("john.doe")).getRedirectedUrl());
  }

  @Test
  public void failedLoginShowsTheLoginPageWithTheFailure() throws Exception {
    MockHttpServletRequest request = login("nobody");
    MockHttpServletResponse response = filter(request);
    assertNull(response.getRedirectedUrl());
    // nobody is not in the realm, so instead of a redirect the request goes down the chain to
    // render the login page, with the Shiro exception's class name in the error attribute.
    assertEquals(request, chain.getRequest());
    assertEquals("org.apache.shiro.authc.UnknownAccountException",
        request.getAttribute(CoinAuthenticationFilter.DEFAULT_ERROR_KEY_ATTRIBUTE_NAME));
  }
}
