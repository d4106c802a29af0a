package nl.nordano.coin.shindig.shiro;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.nordano.coin.shindig.protocol.ContextEnvironment;
import nl.nordano.coin.shindig.spi.CoinGuiceModule;
import nl.nordano.coin.shindig.spi.OAuthEntryService;

import nl.nordano.coin.shindig.spi.OAuthEntry;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.AuthenticatingFilter;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.util.SavedRequest;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * <p>A {@link AuthenticatingFilter} implementation that support the
 * Shibboleth solution.</p>
 * 
 * <p>It is based on the FormAuthenticationFilter. However here a 
 * Shibboleth authentication is done. In case of succes, the user is 
 * redirected to the loginSuccessUrl. In case of a failure, the user 
 * is redirected back to the login page.</p>
 *
 */
public class CoinAuthenticationFilter extends AuthenticatingFilter {

  public static final String DEFAULT_ERROR_KEY_ATTRIBUTE_NAME = "shiroLoginFailure";

  private static final String PASSWORD = "password";
  private String failureKeyAttribute = DEFAULT_ERROR_KEY_ATTRIBUTE_NAME;

  private ContextEnvironment environment;

  private static final Logger logger = LoggerFactory.getLogger(FormAuthenticationFilter.class);

  public CoinAuthenticationFilter() {
    setLoginUrl("/login.jsp");
  }

  @Override
  public void setLoginUrl(String loginUrl) {
    String previous = getLoginUrl();
    if (previous != null) {
      this.appliedPaths.remove(previous);
    }
    super.setLoginUrl(loginUrl);
    if (logger.isDebugEnabled()) {
      logger.debug("Adding login url to applied paths.");
    }
    this.appliedPaths.put(getLoginUrl(), null);
  }

  public String getFailureKeyAttribute() {
    return failureKeyAttribute;
  }

  public void setFailureKeyAttribute(String failureKeyAttribute) {
    this.failureKeyAttribute = failureKeyAttribute;
  }

  protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) 
  throws Exception {
    String remoteUser = getRemoteUser(request);
    if (!StringUtils.hasText(remoteUser)) {
      return null;
    }
    return createToken(remoteUser, PASSWORD, request, response);
  }

  protected boolean onAccessDenied(ServletRequest request, ServletResponse response)
      throws Exception {
    if (isLoginRequest(request, response)) {
      if (isLoginSubmission(request, response)) {
        // first check if the REMOTE_USER is present. If not, redirect the 
        // user to the shibboleth authentication url
        String remoteUser = getRemoteUser(request);
        if (!StringUtils.hasText(remoteUser)) {
          redirectUserToShibboleth(request, response);
          return false;
        }
        // If the REMOTE_USER is set, do the shiro login
        if (logger.isDebugEnabled()) {
          logger.debug("Login submission detected.  Attempting to execute login.");
        }
        return executeLogin(request, response);
      } else {
        if (logger.isDebugEnabled()) {
          logger.trace("Login page view.");
        }
        // allow them to see the login page ;)
        return true;
      }
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("Attempting to access a path which requires authentication.  Forwarding to "
            + "the Authentication url [" + getLoginUrl() + "]");
      }

      saveRequestAndRedirectToLogin(request, response);
      return false;
    }
  }

  /**
   * This redirects the user to the shibboleth authentication url
   * on the shindig node.
   * 
   * @param request the current request
   * @param response the current response
   * @throws IOException when the redirect fails
   */
  private void redirectUserToShibboleth(ServletRequest request, ServletResponse response) 
      throws IOException {
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    ContextEnvironment environment = getEnvironment();
    String shindigHost = environment.getShindigBaseUrl();
    String shibLoginUrlSuffix = environment.getShibbolethAuthenticationUrlSuffix();

    String target = URLEncoder.encode((shindigHost + "login.jsp?login=true"), "UTF-8");

    String virtualOrganization = getVirtualOrganization(request);

    String entityID = "";
    if(StringUtils.hasText(virtualOrganization)) {
      entityID = "&entityID=" + URLEncoder.encode(
                    getEnvironment().getVoMetadataPrefix() + virtualOrganization,
                            "UTF-8");
    }
    
    String location = shindigHost + shibLoginUrlSuffix + "?target=" + target + entityID;
    httpResponse.sendRedirect(location);
  }

  /**
   * Retrieve the virtual organization from the request 
   * @param request the servlet request
   * @return the virtual organization
   */
  private String getVirtualOrganization(ServletRequest request) {
    HttpServletRequest servletRequest = (HttpServletRequest) request;
    HttpSession session = servletRequest.getSession(false);

    String virtualOrganization = null;

    if(session != null) {
      SavedRequest savedRequest = (SavedRequest) session.getAttribute(
              WebUtils.SAVED_REQUEST_KEY);
      if(savedRequest != null) {
        String query = savedRequest.getQueryString();
        if(query != null) {
          int indexOf = query.indexOf("oauth_token");
          if(indexOf > -1) {
            int endIndex = query.indexOf("&", indexOf);
            endIndex = endIndex < 0 ? query.length() : endIndex;
            String token = query.substring(indexOf + "oauth_token=".length(), endIndex);

            OAuthEntryService entryService = (OAuthEntryService) CoinGuiceModule.getContext()
                    .getBean("oAuthEntryService");

            OAuthEntry oAuthEntry = entryService.getOAuthEntry(token);
            if (oAuthEntry != null) {
              virtualOrganization = oAuthEntry.getVirtualOrganization();
            }
          }
        }
      }
    }

    return virtualOrganization;
  }

  private ContextEnvironment getEnvironment() {
    if(environment == null) {
      environment = (ContextEnvironment) CoinGuiceModule.getContext().getBean("environment");
    }
    return environment;
  }

  protected boolean onLoginSuccess(AuthenticationToken token, Subject subject,
                                   ServletRequest request, ServletResponse response) throws Exception {
    issueSuccessRedirect(request, response);

    return false;
  }

  protected boolean onLoginFailure(AuthenticationToken token, AuthenticationException e,
                                   ServletRequest request, ServletResponse response) {
    setFailureAttribute(request, e);
    return true;
  }

  protected boolean isLoginSubmission(ServletRequest request, ServletResponse response) {
    return (request instanceof HttpServletRequest) && WebUtils.toHttp(request).getMethod()
                                                                             .equalsIgnoreCase(POST_METHOD);
  }

  /**
   * Fetches the current remote user from the request.
   * Sub classes should override this method in case the
   * storage of the remoteUser is implemented differently.
   * 
   * @param request the current servlet request 
   * @return a String containing the id of the current remoteUser
   */
  protected String getRemoteUser(ServletRequest request) {
    String shibbolethDummyUser = getEnvironment().getShibbolethDummyUser();
    if(StringUtils.hasText(shibbolethDummyUser)) {
      return shibbolethDummyUser;
    }
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    return httpRequest.getHeader("REMOTE_USER");
  }

  /**
   * Stores the {@link AuthenticationException} in a the request attribute keyed
   * by {@link #setFailureKeyAttribute setFailureKeyAttribute} for use by other
   * components in the application.  This is a more flexible alternative to
   * redirect URL query parameters to store authentication failure information.
   * <p/>
   * Default value is <code>shiroLoginFailure</code>.
   *
   * @param request - the incoming ServletRequest
   * @param ae      - the runtime authentication exception raised to indicate a login failure.
   */
  protected void setFailureAttribute(ServletRequest request, AuthenticationException ae) {
    String className = ae.getClass().getName();
    request.setAttribute(getFailureKeyAttribute(), className);
  }
}
