/*
 * Spring MVC interceptor that, before each handler runs, reads the remote user from a request
 * header and caches it in the HTTP session along with the status and license headers. It also
 * publishes the user in a thread-local, which code on the same thread, such as the OAuth consumer,
 * reads through getLoggedInUser. Requests without a user are redirected to the Shibboleth login,
 * except paths whose second segment is "js" or ends in "xml". Subclasses override getRemoteUser to
 * supply the user some other way.
 */
package nl.nordano.coin.testsp.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.nordano.coin.testsp.util.Environment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Interceptor that keeps track of the logged in user
 */
public class LoginInterceptor extends HandlerInterceptorAdapter {

  public static final String USER_STATUS = "USER_STATUS";
  public static final String PERSON_SESSION_KEY = "person_key";
  /**
   * Holds one user per thread, set in preHandle, so services can read the current user statically
   * without being handed the request.
   */
  private static final ThreadLocal<String> loggedInUser = new ThreadLocal<String>();
  public static final String LICENSE_INFO = "LICENSE_INFO";
  
  @Autowired
  private Environment environment;

  /**
   * Returns the request URI of {@code request}.
   *
   * @param request
   * @return Requested part from the URL
   */
  private String getRequestedPart(HttpServletRequest request) {
    return request.getRequestURI();
  }

  /**
   * Check if user is logged in, if not redirect to the Shibboleth login
   *
   * @param request
   * @param response
   * @param handler
   * @return
   * @throws Exception
   */
  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    final HttpSession session = request.getSession();
    final String remoteUser = getRemoteUser(request);
    // try to cache the identity
    final String personKey = (String) session.getAttribute(PERSON_SESSION_KEY);
    // Enters when the session has no cached user or the header names a different one; a missing
    // header with a cached user also enters, because equals(null) is false, so the session cache
    // never stands in for the header.
    if (null == personKey || !personKey.equals(remoteUser)) {
      if (StringUtils.hasText(remoteUser)) {
        session.setAttribute(PERSON_SESSION_KEY, remoteUser);
        // Status and license headers are copied only when the identity changes, so later requests
        // in the same session keep the values from the first one.
        session.setAttribute(USER_STATUS, request.getHeader("coin-user-status"));
        session.setAttribute(LICENSE_INFO, request.getHeader("licenseInfo"));
      } else {
        final String url = getRequestedPart(request);
        final String[] urlSplit = url.split("/");
        // Example: "/testsp/js/app.js" splits into "", "testsp", "js", "app.js", so segment 2 is
        // "js" and the request passes; "/testsp/home.shtml" gives segment "home.shtml" and is
        // redirected, as is any path with fewer than three segments.
        if (urlSplit.length < 3 || !urlSplit[2].equals("js") && !urlSplit[2].endsWith("xml")) {
          response.sendRedirect("/Shibboleth.sso/Login?target=" + environment.getGadgetBaseUrl() + "/home.shtml");
          return false;
        } else {
          // The handler runs for these static paths without the thread-local user being updated.
          return super.preHandle(request, response, handler);
        }
      }
    }
    loggedInUser.set(remoteUser);
    return super.preHandle(request, response, handler);
  }

  protected String getRemoteUser(HttpServletRequest request) {
    return request.getHeader("REMOTE_USER");
  }

  public static String getLoggedInUser() {
    return loggedInUser.get();
  }

  public static void setLoggedInUser(String userId) {
    loggedInUser.set(userId);
  }

  public Environment getEnvironment() {
    return environment;
  }

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

}
