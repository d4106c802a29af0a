/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial.auth;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.URLConnectionClient;

import org.opensocial.providers.Provider;

/**
 * Three-legged OAuth 1.0a against the provider's request-token, authorize and
 * access-token URLs, handed on to net.oauth.
 */
public class OAuth3LeggedScheme implements AuthScheme {

  private final Provider provider;

  private final OAuthAccessor accessor;

  private final OAuthClient client = new OAuthClient(new URLConnectionClient());

  private Token requestToken;

  private Token accessToken;

  public OAuth3LeggedScheme(Provider provider, String consumerKey, String consumerSecret) {
    this.provider = provider;
    OAuthServiceProvider serviceProvider = new OAuthServiceProvider(provider.getRequestTokenUrl(),
        provider.getAuthorizeUrl(), provider.getAccessTokenUrl());
    accessor = new OAuthAccessor(new OAuthConsumer(null, consumerKey, consumerSecret, serviceProvider));
  }

  /**
   * Asks the provider for a request token that carries the callback, keeps it and
   * returns the provider's authorize URL for it.
   */
  public String getAuthorizationUrl(String callbackUrl)
      throws IOException, OAuthException, URISyntaxException {
    client.getRequestTokenResponse(accessor, "POST",
        OAuth.newList(OAuth.OAUTH_CALLBACK, callbackUrl));
    requestToken = new Token(accessor.requestToken, accessor.tokenSecret);
    return OAuth.addParameters(provider.getAuthorizeUrl(), OAuth.OAUTH_TOKEN, accessor.requestToken);
  }

  /**
   * Trades the authorized request token and its verifier for an access token, and keeps it.
   */
  public void requestAccessToken(String token, String verifier)
      throws IOException, OAuthException, URISyntaxException {
    accessor.requestToken = token;
    accessor.tokenSecret = requestToken.secret;
    client.getAccessToken(accessor, "POST",
        OAuth.newList(OAuth.OAUTH_TOKEN, token, OAuth.OAUTH_VERIFIER, verifier));
    accessToken = new Token(accessor.accessToken, accessor.tokenSecret);
  }

  public Token getRequestToken() {
    return requestToken;
  }

  public void setRequestToken(Token requestToken) {
    this.requestToken = requestToken;
  }

  public Token getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(Token accessToken) {
    this.accessToken = accessToken;
  }

  public static class Token {

    private final String token;

    private final String secret;

    public Token(String token, String secret) {
      this.token = token;
      this.secret = secret;
    }
  }
}
