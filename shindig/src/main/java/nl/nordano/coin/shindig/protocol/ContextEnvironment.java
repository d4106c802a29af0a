package nl.nordano.coin.shindig.protocol;

public class ContextEnvironment {

  private String baseSocialApiUrl;

  private boolean dummyMode;
  
  private String containerName;
  
  private boolean messagePostprocessingEnabled;

  private String shibbolethAuthenticationUrlSuffix;
  
  private String shindigBaseUrl;

  private String shibbolethDummyUser;

  private String voMetadataPrefix;

  public String getBaseSocialApiUrl() {
    return baseSocialApiUrl;
  }

  /**
   * @param baseSocialApiUrl the base url to the social api. 
   */
  public void setBaseSocialApiUrl(String baseSocialApiUrl) {
    this.baseSocialApiUrl = baseSocialApiUrl;
  }

  public boolean isDummyMode() {
    return dummyMode;
  }

  /**
   * If the dummymode parameter is true, the dao will show default dummy results
   * 
   * @param dummyMode sets the dummy mode on (true) or off (false)
   */
  public void setDummyMode(boolean dummyMode) {
    this.dummyMode = dummyMode;
  }
  
  public String getContainerName() {
    return containerName;
  }

  public void setShibbolethAuthenticationUrlSuffix(String shibbolethAuthenticationUrlSuffix) {
    this.shibbolethAuthenticationUrlSuffix = shibbolethAuthenticationUrlSuffix;
  }

  public String getShibbolethAuthenticationUrlSuffix() {
    return shibbolethAuthenticationUrlSuffix;
  }

  public void setShindigBaseUrl(String shindigBaseUrl) {
    this.shindigBaseUrl = shindigBaseUrl;
  }

  public String getShindigBaseUrl() {
    return shindigBaseUrl;
  }

  public boolean isMessagePostprocessingEnabled() {
    return messagePostprocessingEnabled;
  }

  /**
   * 
   * if the postprocessingEnabled parameter is true, the dao will post process 
   * the messages.
   * 
   * @param messagePostprocessingEnabled 
   *          sets the postprocessing mode on (true) or off (false)
   */
  public void setMessagePostprocessingEnabled(boolean messagePostprocessingEnabled) {
    this.messagePostprocessingEnabled = messagePostprocessingEnabled;
  }

  public String getShibbolethDummyUser() {
    return shibbolethDummyUser;
  }

  public void setShibbolethDummyUser(String shibbolethDummyUser) {
    this.shibbolethDummyUser = shibbolethDummyUser;
  }

  public String getVoMetadataPrefix() {
    return voMetadataPrefix;
  }

  public void setVoMetadataPrefix(String voMetadataPrefix) {
    this.voMetadataPrefix = voMetadataPrefix;
  }
}
