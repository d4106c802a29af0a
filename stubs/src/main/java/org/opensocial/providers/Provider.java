/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial.providers;

public class Provider {

  /**
   * This stub only stores the endpoints and version; the library's Provider also has getters for
   * them.
   */
  private String restEndpoint;

  private String rpcEndpoint;

  private String version;

  private String requestTokenUrl;

  private String authorizeUrl;

  private String accessTokenUrl;

  public void setRestEndpoint(String restEndpoint) {
    this.restEndpoint = restEndpoint;
  }

  public void setRpcEndpoint(String rpcEndpoint) {
    this.rpcEndpoint = rpcEndpoint;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getRequestTokenUrl() {
    return requestTokenUrl;
  }

  public void setRequestTokenUrl(String requestTokenUrl) {
    this.requestTokenUrl = requestTokenUrl;
  }

  public String getAuthorizeUrl() {
    return authorizeUrl;
  }

  public void setAuthorizeUrl(String authorizeUrl) {
    this.authorizeUrl = authorizeUrl;
  }

  public String getAccessTokenUrl() {
    return accessTokenUrl;
  }

  public void setAccessTokenUrl(String accessTokenUrl) {
    this.accessTokenUrl = accessTokenUrl;
  }
}
