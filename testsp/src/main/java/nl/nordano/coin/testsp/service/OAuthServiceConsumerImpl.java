/*
 * Runs three-legged OAuth against an OpenSocial server and builds clients for the calls made
 * afterwards. provideOauthConsent fetches a request token, stores it under the person id and
 * redirects the browser to the authorization page. oauthCallBack then finds that token through the
 * session person key set by LoginInterceptor, exchanges it and stores the access token. The two
 * static synchronized maps are shared by every instance and thread, so consent must run before the
 * callback, and the callback before getToken or getClient(token). getClient() instead signs
 * two-legged requests as the thread's logged-in user.
 */
package nl.nordano.coin.testsp.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.nordano.coin.testsp.interceptor.LoginInterceptor;
import nl.nordano.coin.testsp.util.Environment;

import org.opensocial.Client;
import org.opensocial.auth.AuthScheme;
import org.opensocial.auth.OAuth2LeggedScheme;
import org.opensocial.auth.OAuth3LeggedScheme;
import org.opensocial.providers.Provider;
import org.opensocial.providers.ShindigProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;

@Component("OAuthServiceConsumer")
public class OAuthServiceConsumerImpl implements OAuthServiceConsumer {

  /**
   * Access tokens keyed by person id; having an entry is what counts as granted consent, and it
   * stays until removeOAuthUserConsentGranted.
   */
  private final static Map<String, OAuth3LeggedScheme.Token> ACCESS_TOKENS =
          Collections.synchronizedMap(new HashMap<String, OAuth3LeggedScheme.Token>());
  /**
   * Holds request tokens between the redirect and the callback; the personId given to
   * provideOauthConsent must equal the session person key, or the callback will not find the
   * token.
   */
  private final static Map<String, OAuth3LeggedScheme.Token> REQUEST_TOKENS =
          Collections.synchronizedMap(new HashMap<String, OAuth3LeggedScheme.Token>());

  @Autowired
  private Environment environment;

  /**
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#getToken(java.lang.String)
   */
  public OAuth3LeggedScheme.Token getToken(String personId) {
    // Returns null until a callback has completed for this person.
    return ACCESS_TOKENS.get(personId);
  }

  /**
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#getClient()
   */
  public Client getClient() {
    Provider provider = getProvider(null);
    // The requestor id comes from the thread-local that LoginInterceptor.preHandle set for the
    // current request thread.
    AuthScheme scheme =
            new OAuth2LeggedScheme(environment.getOauthKey(), environment.getOauthSecret(),
                    LoginInterceptor.getLoggedInUser());
    return new Client(provider, scheme);
  }

  /**
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#getClient(OAuth3LeggedScheme.Token)
   */
  public Client getClient(OAuth3LeggedScheme.Token accessToken) {
    // Always built without a VO, since the VO only affects the request-token URL and is no longer
    // needed once an access token exists.
    Provider provider = getProvider(null);
    OAuth3LeggedScheme scheme =
            new OAuth3LeggedScheme(provider, environment.getOauthKey(), environment
                    .getOauthSecret());
    scheme.setAccessToken(accessToken);
    return new Client(provider, scheme);
  }

  /**
   * Get the instance of the OpenSocial Provider
   *
   * @return the instance of the OpenSocial Provider
   */
  public Provider getProvider(String virtualOrganization) {
    ShindigProvider provider = new ShindigProvider(true);
    String openSocialUrl = environment.getOpenSocialUrl();

    // Normalises the base so the paths below join cleanly, e.g. "/os" becomes "/os/" and the REST
    // endpoint becomes "/os/social/rest/".
    if (!openSocialUrl.endsWith("/")) {
      openSocialUrl = openSocialUrl + "/";
    }

    String voQuery = "";
    // Null, empty or blank names add no query; otherwise the name is URL-encoded, e.g. "my vo"
    // gives "?vo=my+vo".
    if (StringUtils.hasText(virtualOrganization)) {
      try {
        voQuery = "?vo=" + URLEncoder.encode(virtualOrganization, "UTF-8");
      } catch (UnsupportedEncodingException e) {
      }
    }

    provider.setRestEndpoint(openSocialUrl + "social/rest/");
    provider.setRpcEndpoint(null);
    provider.setVersion("0.9");
    provider.setAccessTokenUrl(openSocialUrl + "oauth/accessToken");
    provider.setAuthorizeUrl(openSocialUrl + "oauth/authorize");
    // Only the request-token URL carries the VO, so the VO is fixed when the request token is
    // obtained.
    provider.setRequestTokenUrl(openSocialUrl + "oauth/requestToken" + voQuery);
    return provider;
  }

  /**
   * Provide consent to use OAuth
   *
   * @param personId         person URN
   * @param callback         callback url
   * @param request          the request
   * @param response         the response
   * @param virtualOrganization VO name to be used in the OAuth requestTokenUrl
   * @throws Exception Exception
   */
  public void provideOauthConsent(String personId, String callback, HttpServletRequest request,
          HttpServletResponse response, String virtualOrganization) throws Exception {
    Provider provider = getProvider(virtualOrganization);
    OAuth3LeggedScheme scheme =
            new OAuth3LeggedScheme(provider, environment.getOauthKey(), environment
                    .getOauthSecret());
    String base = environment.getGadgetBaseUrl();

    // Same trailing-slash rule as the OpenSocial URL, so the callback path appends directly to the
    // base.
    if (!base.endsWith("/")) {
      base = base + "/";
    }

    callback = URLEncoder.encode(callback, "UTF-8");

    // The callback always points at oauthCallBack.shtml under the gadget base; the request token
    // is read after this call, so the stored token belongs to this authorization URL.
    String authorizationUrl = scheme.getAuthorizationUrl(base + "oauthCallBack.shtml");
    REQUEST_TOKENS.put(personId, scheme.getRequestToken());
    // Sends the redirect, so callers must not write to the response after this returns.
    response.sendRedirect(authorizationUrl);
  }

  /**
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#oauthCallBack(org.springframework.ui.ModelMap,
   *      javax.servlet.http.HttpServletRequest,
   *      javax.servlet.http.HttpServletResponse)
   */
  public void oauthCallBack(ModelMap modelandview, HttpServletRequest request,
          HttpServletResponse response) throws Exception {
    Provider provider = getProvider(null);
    OAuth3LeggedScheme scheme =
            new OAuth3LeggedScheme(provider, environment.getOauthKey(), environment
                    .getOauthSecret());

    String oAuthToken = request.getParameter("oauth_token");
    String oAuthVerifier = request.getParameter("oauth_verifier");
    // The owner comes from the session, so the callback must arrive in the same session that
    // started consent.
    String owner = (String) request.getSession().getAttribute(LoginInterceptor.PERSON_SESSION_KEY);

    OAuth3LeggedScheme.Token requestToken = REQUEST_TOKENS.get(owner);
    scheme.setRequestToken(requestToken);
    // Exchanges the stored request token, together with the token and verifier the server
    // returned, for an access token.
    scheme.requestAccessToken(oAuthToken, oAuthVerifier);
    OAuth3LeggedScheme.Token accessToken = scheme.getAccessToken();
    // From here on, isOAuthUserConsentGranted returns true for this owner.
    ACCESS_TOKENS.put(owner, accessToken);
  }

  /**
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#isOAuthUserConsentGranted(java.lang.String)
   */
  public boolean isOAuthUserConsentGranted(String personId) {
    return ACCESS_TOKENS.containsKey(personId);
  }

  /**
   * @param environment the environment to set
   */
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  /**
   *
   * @see nl.nordano.coin.testsp.service.OAuthServiceConsumer#removeOAuthUserConsentGranted(java.lang.String)
   */
  @Override
  public void removeOAuthUserConsentGranted(String owner) {
    ACCESS_TOKENS.remove(owner);
    // Clearing both maps makes the next consent start from a fresh request token.
    REQUEST_TOKENS.remove(owner);
  }

}
