/*
 * Stand-in for the OpenSocial Java client library, which no registry serves:
 * only the members that this project calls.
 */
package org.opensocial.providers;

public class ShindigProvider extends Provider {

  private final boolean useRest;

  public ShindigProvider(boolean useRest) {
    this.useRest = useRest;
  }
}
