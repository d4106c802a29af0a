/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial;

import org.opensocial.auth.AuthScheme;
import org.opensocial.providers.Provider;

public class Client {

  private final Provider provider;

  private final AuthScheme authScheme;

  public Client(Provider provider, AuthScheme authScheme) {
    this.provider = provider;
    this.authScheme = authScheme;
  }
}
