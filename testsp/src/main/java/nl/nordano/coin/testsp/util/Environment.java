/*
 * Holds the test SP's URLs, mock login user and OAuth consumer credentials as plain properties
 * filled through setters; a value never set reads as null.
 */
package nl.nordano.coin.testsp.util;

/**
 * The settings of the test SP, set in its Spring configuration.
 */
public class Environment {

  private String gadgetBaseUrl;

  /**
   * Per TestSpTest, MockLoginInterceptor logs in this user and stops the request when it is null.
   */
  private String mockLogin;

  private String oauthKey;

  private String oauthSecret;

  private String openSocialUrl;

  public String getGadgetBaseUrl() {
    return gadgetBaseUrl;
  }

  public void setGadgetBaseUrl(String gadgetBaseUrl) {
    this.gadgetBaseUrl = gadgetBaseUrl;
  }

  public String getMockLogin() {
    return mockLogin;
  }

  public void setMockLogin(String mockLogin) {
    this.mockLogin = mockLogin;
  }

  public String getOauthKey() {
    return oauthKey;
  }

  public void setOauthKey(String oauthKey) {
    this.oauthKey = oauthKey;
  }

  public String getOauthSecret() {
    return oauthSecret;
  }

  public void setOauthSecret(String oauthSecret) {
    this.oauthSecret = oauthSecret;
  }

  public String getOpenSocialUrl() {
    return openSocialUrl;
  }

  public void setOpenSocialUrl(String openSocialUrl) {
    this.openSocialUrl = openSocialUrl;
  }
}
