/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial.auth;

public class OAuth2LeggedScheme implements AuthScheme {

  private final String consumerKey;

  private final String consumerSecret;

  private final String requestorId;

  public OAuth2LeggedScheme(String consumerKey, String consumerSecret, String requestorId) {
    this.consumerKey = consumerKey;
    this.consumerSecret = consumerSecret;
    this.requestorId = requestorId;
  }
}
