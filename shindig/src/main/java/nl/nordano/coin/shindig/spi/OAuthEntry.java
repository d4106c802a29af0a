package nl.nordano.coin.shindig.spi;

/**
 * Shindig's OAuth entry with the virtual organization (VO) that its request token was asked for.
 */
public class OAuthEntry extends org.apache.shindig.social.opensocial.oauth.OAuthEntry {

  private final String virtualOrganization;

  public OAuthEntry(org.apache.shindig.social.opensocial.oauth.OAuthEntry entry, String virtualOrganization) {
    super(entry);
    this.virtualOrganization = virtualOrganization;
  }

  public String getVirtualOrganization() {
    return virtualOrganization;
  }
}
