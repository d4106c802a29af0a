package nl.nordano.coin.testsp.service;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensocial.Client;
import org.opensocial.auth.OAuth3LeggedScheme;
import org.opensocial.providers.Provider;
import org.springframework.ui.ModelMap;

public interface OAuthServiceConsumer {

  /**
   * Get the 2-legged oauth client (for client-to-service oauth calls)
   * @return
   */
  Client getClient();

  /**
   * Provide consent to use OAuth
   *
   * @param personId         persistent id of the user
   * @param callback         callback url
   * @param request          the request
   * @param response         the response
   * @param virtualOrganization VO name to be used for OAuth. Can be null for no VO.
   * @throws Exception Exception
   */
  void provideOauthConsent(String personId, String callback, HttpServletRequest request,
          HttpServletResponse response, String virtualOrganization) throws Exception;

  /**
   * Get OAuth Token
   *
   * @param personId
   * @return
   */
  OAuth3LeggedScheme.Token getToken(String personId);

  /**
   * Get client for a particular user in a particular VO
   * @param accessToken the token with the user and VO
   * @return 3-legged-OAuth client with Token
   */
  Client getClient(OAuth3LeggedScheme.Token accessToken);

  /**
   * Check if OAuth consent is already granted.
   *
   * @return true if consent is already granted
   */
  boolean isOAuthUserConsentGranted(String personId);

  /**
   * The OAuth Callback. Called by the OpenSocial server after successfully
   * authenticating.
   *
   * @param modelandview the modelandview
   * @param request      the request
   * @param response     the response
   * @throws Exception Exception
   */
  void oauthCallBack(ModelMap modelandview, HttpServletRequest request,
          HttpServletResponse response) throws Exception;

  /**
   * Get the instance of the OpenSocial Provider
   *
   * @param vo VO selected to be used for OAuth. Can be null for no VO.
   * @return the instance of the OpenSocial Provider
   */
  Provider getProvider(String vo);

  void removeOAuthUserConsentGranted(String owner);
}
