package nl.nordano.coin.shindig.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shindig.social.sample.oauth.SampleOAuthDataStore;
import org.apache.shindig.social.sample.spi.JsonDbOpensocialService;

/**
 * Shindig's sample OAuth data store that keeps the virtual organization (VO) each
 * request token was asked for.
 */
public class OAuthEntryService extends SampleOAuthDataStore {

  /** The VO of the request-token request that the current thread handles. */
  private static final ThreadLocal<String> requestedVirtualOrganization = new ThreadLocal<String>();

  private final Map<String, String> virtualOrganizations = new ConcurrentHashMap<String, String>();

  public OAuthEntryService(JsonDbOpensocialService service, String baseUrl) {
    super(service, baseUrl);
  }

  /**
   * Sets the VO that the request tokens generated on the current thread are asked for.
   */
  public static void setRequestedVirtualOrganization(String virtualOrganization) {
    requestedVirtualOrganization.set(virtualOrganization);
  }

  @Override
  public org.apache.shindig.social.opensocial.oauth.OAuthEntry generateRequestToken(String consumerKey,
      String oauthVersion, String signedCallbackUrl) {
    org.apache.shindig.social.opensocial.oauth.OAuthEntry entry =
        super.generateRequestToken(consumerKey, oauthVersion, signedCallbackUrl);
    String virtualOrganization = requestedVirtualOrganization.get();
    if (virtualOrganization != null) {
      virtualOrganizations.put(entry.getToken(), virtualOrganization);
    }
    return entry;
  }

  /**
   * @return the entry of the token with its VO, or null for an unknown token
   */
  public OAuthEntry getOAuthEntry(String token) {
    org.apache.shindig.social.opensocial.oauth.OAuthEntry entry = getEntry(token);
    return entry == null ? null : new OAuthEntry(entry, virtualOrganizations.get(token));
  }
}
